cordova.define("com.ixnotec.bc.nativeplugin.NativePlugin", function(require, exports, module) {
// Calls an action of the native plugin "NativePlugin": NativePlugin.call(action, args, success, error)
var exec = require('cordova/exec');

module.exports = {
    call: function (action, args, success, error) {
        exec(success, error, 'NativePlugin', action, args || []);
    }
};
});

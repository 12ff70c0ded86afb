cordova.define('cordova/plugin_list', function(require, exports, module) {
  module.exports = [
    {
      "id": "com.ixnotec.bc.nativeplugin.NativePlugin",
      "file": "plugins/com.ixnotec.bc.nativeplugin/www/NativePlugin.js",
      "pluginId": "com.ixnotec.bc.nativeplugin",
      "clobbers": [
        "NativePlugin"
      ]
    }
  ];
  module.exports.metadata = {
    "com.ixnotec.bc.nativeplugin": "1.0.0"
  };
});

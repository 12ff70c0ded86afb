/*
 * Shows the help screen for the image editing actions, filling each text view from the static
 * strings in ImageEditActivity.OpenCVHelpResource rather than from layout text. The toolbar title
 * is cleared, the page title is shown in its own text view, and the back image finishes the
 * activity. The strings are read once in onCreate, so values assigned afterwards appear only when
 * the screen is opened again.
 */
package com.ixnotec.bc;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class HelpActivity extends AppCompatActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_help);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Clears the default action bar title so that only the help_page_title text view shows a
        // heading.
        getSupportActionBar().setTitle("");

        ImageView ib = findViewById(R.id.help_back);
        ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HelpActivity.this.finish();
            }
        });

        TextView tview = findViewById(R.id.help_page_title);
        tview.setText(ImageEditActivity.OpenCVHelpResource.Help_Page_Page_Title);

        tview = findViewById(R.id.help_title);
        tview.setText(ImageEditActivity.OpenCVHelpResource.Help_Page_Title);

        tview = findViewById(R.id.help_description);
        tview.setText(ImageEditActivity.OpenCVHelpResource.Help_Page_Description);

        tview = findViewById(R.id.help_action_back);
        tview.setText(ImageEditActivity.OpenCVHelpResource.Help_Page_Action_Back);

        tview = findViewById(R.id.help_action_set_contour);
        tview.setText(ImageEditActivity.OpenCVHelpResource.Help_Page_Action_Set_Contour);

        tview = findViewById(R.id.help_action_deskew);
        tview.setText(ImageEditActivity.OpenCVHelpResource.Help_Page_Action_Deskew);

        tview = findViewById(R.id.help_action_despeckle);
        tview.setText(ImageEditActivity.OpenCVHelpResource.Help_Page_Action_Despeckle);

        tview = findViewById(R.id.help_action_markup_toolbar);
        tview.setText(ImageEditActivity.OpenCVHelpResource.Help_Page_Action_Markup_Toolbar);
    }
}

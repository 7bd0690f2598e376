/*
 * Builds a text box and a send button in code. Pressing the button puts the trimmed text into a
 * plain-text ACTION_SEND intent, shows the system chooser and finishes at once. This screen
 * therefore closes whether or not the user sends anything.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * The player's feedback, handed on to an app the user picks.
 */
public class FeedbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        final EditText text = new EditText(this);
        text.setHint("请输入您的意见和建议");
        root.addView(text);
        Button send = new Button(this);
        send.setText("发送");
        root.addView(send);
        setContentView(root);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Text is trimmed but not checked, so an empty box still opens the chooser with an
                // empty message.
                String content = text.getText().toString().trim();
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, content);
                startActivity(Intent.createChooser(intent, "发送反馈"));
                finish();
            }
        });
    }
}

/*
 * Parental gate with a time-limit setting. The embedded VerifyView asks a multiplication question,
 * and a right answer hides it and shows the time-limit radio group. The OK button stores the
 * chosen limit through TimeLimitUtils and closes the screen. Types 0, 1 and 2 map to the ten,
 * twenty and thirty minute buttons both when preselecting and when saving, so the two switches
 * must stay in step.
 */
package com.melnodex.child.story.parent;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;

import com.melnodex.child.story.R;
import com.melnodex.child.story.utils.TimeLimitUtils;

public class LockActivity extends Activity implements VerifyView.OptionClickListener {
    private VerifyView verifyView = null;
    private View settingTimeLayout = null;
    private RadioGroup timeLimitGroup = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock);

        verifyView = findViewById(R.id.verifyView);
        verifyView.setOnOptionClickedListener(this);

        settingTimeLayout = findViewById(R.id.ll_setting_time);
        timeLimitGroup = findViewById(R.id.rg_time_limit);

        // Started with isAuto true, the title becomes the have_rest string; otherwise the layout's
        // own title stays.
        if (getIntent().getBooleanExtra("isAuto", false)) {
            verifyView.setTitle(R.string.have_rest);
        }

        // Preselects the button for the stored type; any value other than 0, 1 or 2 leaves the
        // group as the layout set it.
        switch (TimeLimitUtils.getTimeLimitType()) {
            case 0:
                timeLimitGroup.check(R.id.rb_ten_mins);
                break;
            case 1:
                timeLimitGroup.check(R.id.rb_twenty_mins);
                break;
            case 2:
                timeLimitGroup.check(R.id.rb_thirty_mins);
                break;
            default:
                break;
        }

        findViewById(R.id.bt_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no checked button (id -1) or an unknown id, the stored type is left
                // unchanged, but the screen still finishes.
                switch (timeLimitGroup.getCheckedRadioButtonId()) {
                    case R.id.rb_ten_mins:
                        TimeLimitUtils.setTimeLimitType(0);
                        break;
                    case R.id.rb_twenty_mins:
                        TimeLimitUtils.setTimeLimitType(1);
                        break;

                    case R.id.rb_thirty_mins:
                        TimeLimitUtils.setTimeLimitType(2);
                        break;
                    default:
                        break;
                }

                finish();
            }
        });
    }

    /**
     * Empty body, so the back key cannot close this screen.
     */
    @Override
    public void onBackPressed() {
        // The back key is ignored on the lock screen
    }

    /**
     * VerifyView calls this after each option tap. A wrong answer needs no handling here, because
     * VerifyView itself replaces the question.
     */
    @Override
    public void onAnswered(boolean isRight) {
        if (isRight) {
            settingTimeLayout.setVisibility(View.VISIBLE);
            verifyView.setVisibility(View.GONE);
        }
    }
}

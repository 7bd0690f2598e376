/*
 * A compound view that poses a multiplication question with two random factors from 4 to 9. It
 * shows eight numeric choices in a grid: the product plus seven distinct wrong values from 10 to
 * 99, shuffled. Each tap reports right or wrong to the registered OptionClickListener, and a wrong
 * tap at once builds a new question, which the same adapter shows through the shared options list.
 * The first question is built during construction, before any listener can be attached.
 */
package com.melnodex.child.story.parent;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melnodex.child.story.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

public class VerifyView extends LinearLayout {
    private TextView questionView = null;
    private GridView optionGrid = null;
    private TextView titleView = null;

    /**
     * State of the current question. options is replaced each round and read by OptionAdapter, so
     * it must be assigned before the adapter is refreshed.
     */
    private int firstFactor = 0;
    private int secondFactor = 0;
    private int answer = 0;
    private List<Integer> options = null;
    private OptionAdapter adapter = null;

    private OptionClickListener listener = null;

    public VerifyView(Context context) {
        super(context);
        initViews();
    }

    public VerifyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public VerifyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    public OptionClickListener getOnOptionClickedListener() {
        return listener;
    }

    public void setOnOptionClickedListener(OptionClickListener listener) {
        this.listener = listener;
    }

    public void setTitle(int resid) {
        titleView.setText(resid);
    }

    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.view_parent_verify, this);

        questionView = findViewById(R.id.tv_ques);
        optionGrid = findViewById(R.id.gv_options);
        titleView = findViewById(R.id.tv_title);
        generateQuestion();
    }

    private void generateQuestion() {
        Random random = new Random();
        // nextInt(6) yields 0 to 5, so each factor is 4 to 9 and the answer 16 to 81, always
        // inside the 10 to 99 pool that pickOptions draws from.
        firstFactor = random.nextInt(6) + 4;
        secondFactor = new Random().nextInt(6) + 4;
        answer = firstFactor * secondFactor;
        options = pickOptions(answer, 7);
        // The first call creates and attaches the adapter; later rounds only notify it, since
        // options has already been swapped.
        if (adapter == null) {
            adapter = new OptionAdapter();
            optionGrid.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }

        //设置问题
        String ques = getContext().getResources().getString(R.string.verify_ques);
        questionView.setText(String.format(ques, firstFactor, secondFactor));
        // A new listener is set each round. It reads the options and answer fields at tap time, so
        // it always judges the question on screen.
        optionGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    listener.onAnswered(options.get(position) == answer);
                }

                // A wrong tap replaces the question; a right tap keeps it.
                if (options.get(position) != answer) {
                    generateQuestion();
                }
            }
        });
    }

    /**
     * Builds a pool of 10 to 99 without the answer (89 values when the answer is in range). It
     * then removes count random entries, so the wrong choices never repeat, appends the answer and
     * shuffles. For answer 36 and count 7 the result is eight numbers, one of them 36. A count
     * above the pool size would reach nextInt(0), which throws.
     */
    private List<Integer> pickOptions(int answer, int count) {
        LinkedList<Integer> linkedList = new LinkedList<>();
        for (int i = 10; i <= 99; i++) {
            if (i != answer) {
                linkedList.add(i);
            }
        }

        List<Integer> options = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            options.add(linkedList.remove(new Random().nextInt(linkedList.size())));
        }

        options.add(answer);
        Collections.shuffle(options);

        return options;
    }

    /**
     * Grid adapter over the enclosing view's options list; each cell inflates a fresh TextView
     * showing the number as text.
     */
    private class OptionAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return options.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup parent) {
            TextView textView = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.item_option, parent, false);
            textView.setText(options.get(i) + "");
            return textView;
        }
    }

    /**
     * isRight is true only when the tapped value equals the product of the two factors.
     */
    public interface OptionClickListener {
        void onAnswered(boolean isRight);
    }
}

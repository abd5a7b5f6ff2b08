/*
 * Builds a simple message dialog in code. builder() creates every view hidden, setTitle, setMsg
 * and the button setters reveal only the parts they fill, and show() displays the dialog.
 * builder() must come before any setter, because they all use the views and the dialog it creates.
 */
package obrivex.cn.basemodel.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 提示框：标题、内容和按钮，只显示设置过的部分；点击按钮先回调再关闭。
 */
public class AlertDialog {
    private final Context context;
    private Dialog dialog;
    private TextView txt_title;
    private TextView txt_msg;
    private Button btn_neg;
    private Button btn_pos;

    public AlertDialog(Context context) {
        this.context = context;
    }

    public AlertDialog builder() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);
        // All paddings here are in pixels, not dp.
        layout.setPadding(40, 30, 40, 20);
        txt_title = addText(layout, 20);
        txt_msg = addText(layout, 16);
        LinearLayout buttons = new LinearLayout(context);
        // The buttons align to the end, and the negative one is added first, so it sits before the
        // positive one.
        buttons.setGravity(Gravity.END);
        btn_neg = addButton(buttons);
        btn_pos = addButton(buttons);
        layout.addView(buttons);

        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        return this;
    }

    private TextView addText(LinearLayout layout, int size) {
        TextView text = new TextView(context);
        text.setTextColor(Color.BLACK);
        text.setTextSize(size);
        text.setPadding(0, 10, 0, 10);
        // Hidden until a setter gives it text, so an unset title or message takes no space.
        text.setVisibility(View.GONE);
        layout.addView(text);
        return text;
    }

    private Button addButton(LinearLayout layout) {
        Button button = new Button(context);
        button.setVisibility(View.GONE);
        layout.addView(button);
        return button;
    }

    public AlertDialog setTitle(String title) {
        txt_title.setText(title);
        txt_title.setVisibility(View.VISIBLE);
        return this;
    }

    public AlertDialog setMsg(String msg) {
        txt_msg.setText(msg);
        txt_msg.setVisibility(View.VISIBLE);
        return this;
    }

    public AlertDialog setCancelable(boolean cancel) {
        dialog.setCancelable(cancel);
        return this;
    }

    public AlertDialog setPositiveButton(String text, final View.OnClickListener listener) {
        return setButton(btn_pos, text, listener);
    }

    public AlertDialog setNegativeButton(String text, final View.OnClickListener listener) {
        return setButton(btn_neg, text, listener);
    }

    /**
     * Both button setters share this method; calling one of them twice replaces the text and the
     * listener of the same button.
     */
    private AlertDialog setButton(Button button, String text, final View.OnClickListener listener) {
        button.setText(text);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The caller's listener runs before the dismiss, so it sees the dialog still open;
                // with a null listener the button just closes the dialog.
                if (listener != null) {
                    listener.onClick(v);
                }
                dialog.dismiss();
            }
        });
        return this;
    }

    public void show() {
        dialog.show();
    }
}

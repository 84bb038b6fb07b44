/*
 * Connects bold, italic, underline and color buttons from the activity's layout to one EditText,
 * applying spans to its current selection. Each button checks for a selection first and shows a
 * toast otherwise. Bold, italic and underline toggle: an existing span in the range is removed,
 * else a new one is added, while the color button opens a picker that replaces any foreground
 * color span. The constructor only finds the views; bindListeners must be called before the
 * buttons do anything.
 */
package com.branenex.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.flask.colorpicker.ColorPickerView;

import com.flask.colorpicker.builder.ColorPickerClickListener;
import com.flask.colorpicker.builder.ColorPickerDialogBuilder;

class TextFormatToolbar {
    private Activity activity;
    private EditText editText;
    private TextView boldButton;
    private TextView italicButton;
    private TextView underlineButton;
    private View colorButton;

    /**
     * The buttons are looked up in the activity, so its content view must already be set and
     * contain these ids.
     */
    TextFormatToolbar(BaseActivity activity, EditText editText)
    {
        this.boldButton = activity.findViewById(R.id.bold);
        this.italicButton = activity.findViewById(R.id.italic);
        this.underlineButton = activity.findViewById(R.id.underline);
        this.colorButton = activity.findViewById(R.id.textColor);
        this.editText = editText;
        this.activity = activity;

    }

    /**
     * The selection is read before the dialog opens and kept in final locals because the dialog
     * callbacks run later, when the EditText's own selection may have changed; both buttons
     * restore it.
     */
    private void showColorPicker()
    {
        final int selStart = editText.getSelectionStart();
        final int selEnd = editText.getSelectionEnd();

        ColorPickerDialogBuilder colorPickerDialogBuilder = ColorPickerDialogBuilder.with(activity, R.style.DialogTheme)
                .setTitle("Choose color")
                .wheelType(ColorPickerView.WHEEL_TYPE.FLOWER)
                .density(12)
                .setPositiveButton("ok", new ColorPickerClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int color, Integer[] allColors) {
                        // Existing color spans in the range are cleared first so the new color is
                        // the only one there; SPAN_EXCLUSIVE_EXCLUSIVE keeps text typed at either
                        // edge from taking the color.
                        Spannable text = editText.getText();
                        SpanUtils.removeSpansOfType(text, selStart, selEnd, ForegroundColorSpan.class);
                        text.setSpan(new ForegroundColorSpan(color), selStart, selEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        // Setting the text back and reselecting the range makes the change show
                        // and leaves the same text selected for further formatting.
                        editText.setText(text);
                        editText.setSelection(selStart, selEnd);
                    }
                }).setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        editText.setSelection(selStart, selEnd);
                    }
                });
        Dialog colorPickerDialog = colorPickerDialogBuilder.build();
        colorPickerDialog.show();
    }

    /**
     * style is a Typeface constant such as BOLD or ITALIC; the selection is captured before the
     * text changes so it can be restored after setText.
     */
    private void applyStyle(int style) {
        final int selStart = editText.getSelectionStart();
        final int selEnd = editText.getSelectionEnd();
        Spannable text = editText.getText();
        // toggle: apply the style only when it was not already present
        boolean removed = SpanUtils.removeStyleBits(text, selStart, selEnd, style);

        if(!removed) {
            text.setSpan(new StyleSpan(style), selStart, selEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        editText.setText(text);
        editText.setSelection(selStart, selEnd);
    }


    /**
     * Same toggle with UnderlineSpan: if removeSpansOfType reports a removal the range is left
     * without underline, otherwise one is added over the selection.
     */
    private void applyUnderline() {
        final int selStart = editText.getSelectionStart();
        final int selEnd = editText.getSelectionEnd();
        Spannable text = editText.getText();
        boolean removed =  SpanUtils.removeSpansOfType(text, selStart, selEnd, UnderlineSpan.class);
        if(!removed)
            text.setSpan(new UnderlineSpan(), selStart, selEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        editText.setText(text);
        editText.setSelection(selStart, selEnd);
    }

    /**
     * Must be called after construction; calling it again only replaces the same listeners.
     */
    void bindListeners() {
        boldButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(editText.hasSelection()) {
                    applyStyle(Typeface.BOLD);
                } else {
                    Toast.makeText(activity, "Please select some text to format", Toast.LENGTH_SHORT).show();
                }
            }
        });

        italicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(editText.hasSelection()) {
                    applyStyle(Typeface.ITALIC);
                } else {
                    Toast.makeText(activity, "Please select some text to format", Toast.LENGTH_SHORT).show();
                }
            }
        });

        underlineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(editText.hasSelection()) {
                    applyUnderline();
                } else {
                    Toast.makeText(activity, "Please select some text to format", Toast.LENGTH_SHORT).show();
                }
            }
        });

        colorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(editText.hasSelection()) {
                    showColorPicker();
                } else {
                    Toast.makeText(activity, "Please select some text to change color", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}

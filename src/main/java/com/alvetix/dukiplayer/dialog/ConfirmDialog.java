/*
 * Shows a title-less dialog from R.layout.custom_dialog whose content depends on an integer type,
 * and turns a yes press into calls on a ConfirmDialogListener. Type 1 confirms a delete, type 2
 * asks for a new name in the text field, type 3 confirms an exit and type 4 shows the message
 * resource given to the constructor. onCreate reads the type, item id and initial text when the
 * dialog is first shown, while the listener is read at each click.
 */
package com.alvetix.dukiplayer.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alvetix.dukiplayer.R;

public class ConfirmDialog extends Dialog implements android.view.View.OnClickListener {

    public Activity activity;

    private EditText inputField;
    public Button yesButton;
    public Button noButton;
    TextView messageView;

    /**
     * messageResId is read only for type 4; the Context constructor leaves it 0.
     */
    int messageResId, dialogType, itemId;

    private String initialText;

    public ConfirmDialog(Activity activity, int dialogType) {
        super(activity);
        this.activity = activity;
        this.dialogType = dialogType;
    }

    public ConfirmDialog(Activity activity, int messageResId, int dialogType) {
        super(activity);
        this.activity = activity;
        this.messageResId = messageResId;
        // A delete or rename dialog made with an Activity comes here, so the item id is kept too.
        this.itemId = messageResId;
        this.dialogType = dialogType;
    }

    /**
     * Delete and rename callbacks receive itemId, which this constructor and the one above keep.
     * The two-argument constructor leaves it at 0.
     */
    public ConfirmDialog(Context context, int itemId, int dialogType) {
        super(context);
        this.itemId = itemId;
        this.dialogType = dialogType;
    }

    ConfirmDialogListener listener;

    public void setListener(ConfirmDialogListener listener) {
        this.listener = listener;
    }

    /**
     * Only onCreate reads this, and only for type 2, so it must be set before the dialog is first
     * shown to reach the input field.
     */
    public void setInitialText(String text) {
        initialText = text;
    }

    /**
     * While no listener is set, neither button does anything, not even dismiss. On yes, type 1
     * calls onConfirm then onDelete(itemId), type 2 passes the typed text to onRename, types 3 and
     * 4 call onConfirm, and any other type calls nothing. The dialog is then dismissed.
     */
    @Override
    public void onClick(View v) { // Handle ok and cancel button clicks
        if (listener != null) {
            switch (v.getId()) {
                case R.id.btn_yes:
                    switch (dialogType) {
                        case 1:
                            listener.onConfirm();
                            listener.onDelete(itemId);
                            break;
                        case 2:
                            // inputField is assigned in onCreate, which has run by the time a
                            // button can be clicked.
                            listener.onRename(itemId, inputField.getText().toString());
                            break;
                        case 3:
                            listener.onConfirm();
                            break;
                        case 4:
                            listener.onConfirm();
                            break;
                    }
                    break;
                case R.id.btn_no:
                    dismiss();
                    break;
                default:
            }
            dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_dialog);

        messageView = (TextView) findViewById(R.id.txt_dia);
        inputField = (EditText) findViewById(R.id.et_dia);
        yesButton = (Button) findViewById(R.id.btn_yes);
        noButton = (Button) findViewById(R.id.btn_no);

        yesButton.setOnClickListener(this);
        noButton.setOnClickListener(this);

        // Only type 2 shows the input field; every other type leaves it as the layout sets it.
        switch (dialogType) {
            case 1:
                messageView.setText(R.string.dialog_message_delete_confirm);
                break;
            case 2:
                messageView.setText(R.string.dialog_message_rename);
                inputField.setVisibility(View.VISIBLE);
                inputField.setText(initialText);
                // Selecting the whole initial name lets the first keystroke replace it.
                inputField.selectAll();
                inputField.requestFocus();
                break;
            case 3:
                messageView.setText(R.string.dialog_message_exit_confirm);
                break;
            case 4:
                messageView.setText(messageResId);
                break;
        }
    }

    public interface ConfirmDialogListener {
        void onConfirm();

        void onRename(int id, String name);

        void onDelete(int id);
    }
}

/*
 * Builds an AlertDialog that asks for an output name; the constructor does not show it, and show()
 * displays it. The text field is prefilled from the listener's outputName(), and a label beside it
 * shows outputExt() after a dot. OK passes the trimmed text to onSave. The cancel button, and a
 * back press or outside tap, both end in onCancel.
 */
package incredible.apps.mp3music.audioeditor.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import incredible.apps.mp3music.audioeditor.R;

/**
 * Asks for the output's name: the field starts with outputName(), the extension is shown beside
 * it. OK hands the name without extension to onSave, cancel calls onCancel.
 */
public class SaveAsDialog {
    public interface IOnSaveListener {
        String outputName();

        String outputExt();

        void onSave(String name);

        void onCancel();
    }

    private final AlertDialog dialog;

    public SaveAsDialog(Activity activity, final IOnSaveListener listener) {
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_save_as, null);
        final EditText name = (EditText) view.findViewById(R.id.et_name);
        name.setText(listener.outputName());
        ((TextView) view.findViewById(R.id.tv_ext)).setText("." + listener.outputExt());
        dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.save_as)
                .setView(view)
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A blank or whitespace-only entry falls back to the suggested
                        // outputName(), so clearing the field still saves under that name.
                        String text = name.getText().toString().trim();
                        listener.onSave(text.isEmpty() ? listener.outputName() : text);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onCancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        listener.onCancel();
                    }
                })
                .create();
    }

    public void show() {
        dialog.show();
    }
}

package dialogs;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

public class StyledDialogBuilder extends AlertDialog.Builder {
    public StyledDialogBuilder(Context context) {
        super(context);
    }
}

/*
 * Shows three SSGameMsgBox dialogs in turn and checks what each reports to the game: the index of
 * the button pressed, the button and typed text of an input box, and a cancel. Buttons are queued
 * with addBtn after reset. The id passed to each show call comes back first in its result.
 */
package kr.co.sysavan;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import java.util.List;

import kr.co.sysavan.ssgamelib.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class SSGameMsgBoxTest extends AppTestBase {
    @Test
    public void boxesAnswerTheButtonPressedTheTextTypedAndCancel() {
        SSGameMsgBox.reset();
        SSGameMsgBox.addBtn("Yes");
        SSGameMsgBox.addBtn("No");
        SSGameMsgBox.showMsgBox("Quit", "Sure?", 7, 1);
        settle();
        // The negative button answers index 1, the second button added.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(List.of("[game] SSGameMsgBox.onSSGameMsgBoxResult(7, 1)"), awaitGame("SSGameMsgBox.onSSGameMsgBoxResult", 1));

        SSGameMsgBox.showMsgInputBox("Name", "Who?", 8, 1);
        settle();
        AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) input.findViewById(R.id.editTextDialogUserInput)).setText("Kim");
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button answers 0, followed by the text typed into the field.
        assertEquals(List.of("[game] SSGameMsgBox.onSSGameMsgInputBoxResult(8, 0, Kim)"), awaitGame("SSGameMsgBox.onSSGameMsgInputBoxResult", 1));

        SSGameMsgBox.showMsgBox("Quit", "Really?", 9, 1);
        settle();
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        // Cancelling instead of pressing a button reports 99. get(1) is the second box result,
        // since the first box was also counted.
        assertEquals("[game] SSGameMsgBox.onSSGameMsgBoxResult(9, 99)", awaitGame("SSGameMsgBox.onSSGameMsgBoxResult", 2).get(1));
    }
}

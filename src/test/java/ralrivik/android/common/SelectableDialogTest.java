/*
 * Drives a SelectableDialog through Robolectric from start to finish. The test builds two items,
 * preselects one, shows the dialog and inspects the rows the ListView creates. It then clicks a
 * row and checks that the listener got that item, that it became the selection and that the dialog
 * closed. Last, it looks items up by value.
 */
package ralrivik.android.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import ralrivik.android.AppTest;
import ralrivik.android.R;

public class SelectableDialogTest extends AppTest {
    /**
     * Builds an item from a value and text. A null text is accepted, since item two gets its text
     * from a string resource afterwards.
     */
    private static SelectableDialog.SelectableDialogItem item(Object value, String text) {
        SelectableDialog.SelectableDialogItem item = new SelectableDialog.SelectableDialogItem();
        item.value = value;
        item.setText(text);
        return item;
    }

    @Test
    public void aPickIsMarkedToldAndCloses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SelectableDialog.SelectableDialogItem one = item(1, "one"), two = item(2, null);
        two.setText(R.string.back);
        two.icon = android.R.drawable.ic_menu_add;
        SelectableDialog dialog = new SelectableDialog(activity, List.of(one, two));
        List<Object> picked = new ArrayList<>();
        dialog.setOnItemClickListener(picked::add);
        // This is a new object with value 1 and other text, yet row one ends up checked, so the
        // dialog matches the selection by value and not by identity.
        dialog.setSelectedDialogItem(item(1, "one again"));
        dialog.show();

        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = (ListView) shadowOf(shown).getView();
        // Under Robolectric the ListView has no child rows until populateItems builds them, and
        // getChildAt would return nothing.
        shadowOf(list).populateItems();
        View first = list.getChildAt(0), second = list.getChildAt(1);
        assertTrue(((RadioButton) first.findViewById(R.id.radio)).isChecked());
        // Row one never sets an icon, so its icon view is hidden. Row two sets one, so its icon
        // view is shown.
        assertEquals(View.GONE, first.findViewById(R.id.img_icon).getVisibility());
        assertEquals(activity.getString(R.string.back), ((TextView) second.findViewById(R.id.text)).getText().toString());
        assertEquals(View.VISIBLE, second.findViewById(R.id.img_icon).getVisibility());
        assertFalse(((RadioButton) second.findViewById(R.id.radio)).isChecked());

        // Clicking position 1 must hand the very item two object to the listener, store it as the
        // selection and dismiss the dialog.
        shadowOf(list).performItemClick(1);
        assertEquals(List.of(two), picked);
        assertSame(two, dialog.getSelectedDialogItem());
        assertFalse(shown.isShowing());

        // Value 2 finds item two, and value 3 matches no item, so the lookup gives null.
        assertSame(two, dialog.findDialogItemByValue(2));
        assertNull(dialog.findDialogItemByValue(3));
    }
}

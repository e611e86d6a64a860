/*
 * Robolectric tests of the users tab (tab 1). They log in as accounts of different ranks and check
 * four things: the list's rows, the own-details and add screens, the toast for an empty group, and
 * the hidden list and add control for a lower rank. A final test deletes a row by long click. The
 * expected names and counts depend on which accounts the backend holds for these logins.
 */
package com.tortador.esaversion2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tortador.esaversion2.ui.users.UserAddActivity;
import com.tortador.esaversion2.ui.users.UserDetailActivity;

import java.util.concurrent.Callable;

import org.junit.Test;

public class UsersTest extends AppTestBase {

    /**
     * Waits until the adapter holds exactly count rows, because the list fills after the tab
     * opens. The same RecyclerView is returned, so a later call on it sees later changes, such as
     * a deletion.
     */
    private RecyclerView usersOf(final Fragment users, final int count) throws Exception {
        final RecyclerView list = users.getView().findViewById(R.id.rv_users);
        waitFor(count + " users", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Exact equality, so a list with more rows than expected does not meet the
                // condition.
                return list.getAdapter().getItemCount() == count;
            }
        });
        return list;
    }

    /**
     * Assumes the view with this id in the row is a TextView; any other type makes the cast throw.
     */
    private static String rowText(RecyclerView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheGroupAndOpensDetailAndAdd() throws Exception {
        MainActivity main = login("admin", "admin123");
        Fragment users = showTab(main, 1);
        RecyclerView list = usersOf(users, 2);
        assertEquals("branch", rowText(list, 0, R.id.tv_user_name));
        // The priority text is compared with a string resource, so a changed resource changes the
        // expected value.
        assertEquals(str(R.string.user_prioroty_group_branch_1), rowText(list, 0, R.id.tv_user_priority));
        assertEquals("worker", rowText(list, 1, R.id.tv_user_name));
        ImageView icon = row(list, 1).findViewById(R.id.iv_user_pic);
        // Robolectric's shadow records the resource id the drawable was built from, so this checks
        // which icon the second row got, not its pixels.
        assertEquals(R.mipmap.icon_user_terminal, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals("admin", text(users, R.id.tv_cur_login_name));

        users.getView().findViewById(R.id.ll_mine_mess).performClick();
        final UserDetailActivity mine = open(UserDetailActivity.class);
        waitFor("own details", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The name is filled in only after the details arrive, so this polls for it
                // instead of reading it at once.
                return "Anna Admin".equals(((TextView) mine.findViewById(R.id.et_name)).getText().toString());
            }
        });
        assertEquals(false, mine.findViewById(R.id.et_group).isEnabled());
        closeTop();

        users.getView().findViewById(R.id.iv_right).performClick();
        open(UserAddActivity.class);
    }

    @Test
    public void aloneInTheGroupShowsNoOtherUser() throws Exception {
        showTab(login("root", "root123"), 1);
        waitForToast(str(R.string.no_other_user));
    }

    @Test
    public void lowerRanksGetNoListAndNoAdd() throws Exception {
        Fragment users = showTab(login("branch", "branch123"), 1);
        assertEquals(View.GONE, users.getView().findViewById(R.id.srl_users).getVisibility());
        // Not-visible allows either GONE or INVISIBLE for the add control.
        assertNotEquals(View.VISIBLE, users.getView().findViewById(R.id.iv_right).getVisibility());
    }

    @Test
    public void deleteRemovesTheRow() throws Exception {
        Fragment users = showTab(login("admin", "admin123"), 1);
        RecyclerView list = usersOf(users, 2);
        // Long-clicks the second row ("worker"). After the confirmation, the list should shrink to
        // one row with "branch" left.
        row(list, 1).performLongClick();
        confirm();
        waitForToast(str(R.string.delete_success));
        usersOf(users, 1);
        assertEquals("branch", rowText(list, 0, R.id.tv_user_name));
    }
}

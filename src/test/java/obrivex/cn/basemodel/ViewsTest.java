/*
 * Checks that NetworkStateView shows the text for each state and calls the refresh listener only
 * from some states. It also checks that success hides the whole view.
 */
package obrivex.cn.basemodel;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;
import com.selvora.qidiapp.AppTest;
import java.util.*;
import obrivex.cn.basemodel.view.*;
import org.junit.Test;
import org.robolectric.Robolectric;

public class ViewsTest extends AppTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<Object> calls = new ArrayList<>();

    @Test
    public void networkStateViewShowsEachStateAndRefreshes() {
        NetworkStateView view = new NetworkStateView(activity, null);
        view.setOnRefreshListener(() -> calls.add("refresh"));
        view.showLoading();
        assertNotNull(findText(view, "加载中"));
        // Each state gets one click. Four clicks yield exactly two refresh calls, so some states
        // must ignore clicks.
        view.performClick();
        view.showEmpty();
        assertNotNull(findText(view, "暂无数据"));
        view.performClick();
        view.showError();
        view.performClick();
        view.showNoNetwork();
        assertNotNull(findText(view, "网络不可用"));
        view.performClick();
        assertEquals(List.of("refresh", "refresh"), calls);
        view.showSuccess();
        // The success state hides the view itself, not just its state content.
        assertEquals(View.GONE, view.getVisibility());
    }
}

/*
 * Checks under Robolectric that the static helpers of PlatformApiWrappers build working platform
 * objects and set the view properties their names give. A built object is checked for null or read
 * back through its getters, and a setter's effect is read back from the view it was given. One
 * themed context serves all the views, and the attribute-data check needs a debug switch flipped
 * before it runs.
 */
package androidx.tracing;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Region;
import android.media.session.MediaSessionManager;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomappbar.BottomAppBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Native graphics mode backs Region and other android.graphics classes with real native code
 * instead of stubs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlatformApiWrappersTest {

    @Test
    public void wrappersBuildAndSetWhatTheyName() {
        // AppBarLayout and BottomAppBar check for a Material Components theme when built, so the
        // context carries one.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
                com.google.android.material.R.style.Theme_MaterialComponents_Light);

        assertNotNull(PlatformApiWrappers.newDecoratedMediaCustomViewStyle());
        assertNotNull(PlatformApiWrappers.newResourcesLoader());
        // Package name, pid 12 and uid 34 must come back unchanged from the built RemoteUserInfo.
        MediaSessionManager.RemoteUserInfo user = PlatformApiWrappers.newRemoteUserInfo("app", 12, 34);
        assertEquals("app", user.getPackageName());
        assertEquals(12, user.getPid());
        assertEquals(34, user.getUid());
        // One region mapped to one view, so the built TouchDelegateInfo reports a region count of
        // 1.
        AccessibilityNodeInfo.TouchDelegateInfo info = PlatformApiWrappers.newTouchDelegateInfo(
                Collections.singletonMap(new Region(0, 0, 10, 10), new View(context)));
        assertEquals(1, info.getRegionCount());
        // Passes as long as the call returns without throwing.
        PlatformApiWrappers.noOp();

        EditorInfo editorInfo = new EditorInfo();
        PlatformApiWrappers.setContentMimeTypes(editorInfo, new String[] {"image/png"});
        assertArrayEquals(new String[] {"image/png"}, editorInfo.contentMimeTypes);

        RecyclerView recyclerView = new RecyclerView(context);
        ViewPager2 viewPager2 = new ViewPager2(context);
        // Views keep attribute data only while the debug_view_attributes setting is on
        ReflectionHelpers.setStaticField(View.class, "sDebugViewAttributes", true);
        int[] styleable = {android.R.attr.colorBackground};
        // The typed array holds the styleable's one attribute, resolved from the theme; below, the
        // AttributeSet is null and both style arguments are 0.
        TypedArray typedArray = context.obtainStyledAttributes(styleable);
        PlatformApiWrappers.saveAttributeDataForStyleable(recyclerView, context, styleable, null, typedArray, 0, 0);
        // The attribute id must then be a key of the view's source resource map.
        assertTrue(recyclerView.getAttributeSourceResourceMap().containsKey(android.R.attr.colorBackground));
        PlatformApiWrappers.saveAttributeDataForStyleable(viewPager2, context, styleable, null, typedArray, 0, 0);
        assertTrue(viewPager2.getAttributeSourceResourceMap().containsKey(android.R.attr.colorBackground));

        AppBarLayout appBarLayout = new AppBarLayout(context);
        PlatformApiWrappers.setKeyboardNavigationCluster(appBarLayout, true);
        assertTrue(appBarLayout.isKeyboardNavigationCluster());
        BottomAppBar bottomAppBar = new BottomAppBar(context);
        PlatformApiWrappers.setOutlineAmbientShadowColor(bottomAppBar, 0xff112233);
        assertEquals(0xff112233, bottomAppBar.getOutlineAmbientShadowColor());
        PlatformApiWrappers.setOutlineSpotShadowColor(bottomAppBar, 0xff445566);
        assertEquals(0xff445566, bottomAppBar.getOutlineSpotShadowColor());
    }
}

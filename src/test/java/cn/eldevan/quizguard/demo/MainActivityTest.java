package cn.eldevan.quizguard.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.ImageView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test public void firstLaunchShowsPinSetupWithPackagedImages() {
        View root = Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView();
        assertNotNull(Driver.text(root, "先设置家长密码"));
        List<ImageView> images = Driver.all(root, ImageView.class);
        assertEquals(2, images.size());
        for (ImageView image : images) assertNotNull(image.getDrawable());
    }
}

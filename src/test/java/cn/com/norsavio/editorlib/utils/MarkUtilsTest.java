/*
 * Checks that MarkUtils.getImgs finds every image in a markdown text, in text order, and gives the
 * same three results for both values of its second argument. A plain [text](url) link is not
 * counted as an image. An empty alt comes back as an empty string. Text with no images, or empty
 * text, gives an empty list.
 */
package cn.com.norsavio.editorlib.utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** getImgs gives each image of a markdown text as 0 = whole markup, 1 = key (alt), 2 = src. */
@RunWith(RobolectricTestRunner.class)
public class MarkUtilsTest {

    @Test
    public void findsImagesInOrder() {
        // The sources mix an absolute path, a relative path and a remote URL with an upper-case
        // extension, and a non-image link comes before the first image.
        String markdown = "# 标题\n正文 [链接](https://a.com) ![NP_A_1.jpg](/assets/note/images/NP_A_1.jpg)\n"
                + "![NP_B_2.jpg](images/progress/upload_progress_0.png)\n![](https://img.x/todo.list/n/c.WEBP) 结尾";
        for (boolean flag : new boolean[]{true, false}) {
            List<Map<Integer, String>> imgs = MarkUtils.getImgs(markdown, flag);
            assertEquals(3, imgs.size());
            assertEquals("![NP_A_1.jpg](/assets/note/images/NP_A_1.jpg)", imgs.get(0).get(0));
            assertEquals("NP_A_1.jpg", imgs.get(0).get(1));
            assertEquals("/assets/note/images/NP_A_1.jpg", imgs.get(0).get(2));
            assertEquals("NP_B_2.jpg", imgs.get(1).get(1));
            assertEquals("images/progress/upload_progress_0.png", imgs.get(1).get(2));
            assertEquals("", imgs.get(2).get(1));
            assertEquals("https://img.x/todo.list/n/c.WEBP", imgs.get(2).get(2));
        }
        assertTrue(MarkUtils.getImgs("# 没有图片 [a](b)", true).isEmpty());
        assertTrue(MarkUtils.getImgs("", false).isEmpty());
    }
}

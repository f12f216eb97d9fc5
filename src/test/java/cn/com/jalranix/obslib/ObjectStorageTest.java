/*
 * Runs the append-log flow of both object storage clients end to end under Robolectric against one
 * StorageStandIn that serves the whole class. Each append test first stores fresh tokens through
 * CloudStandIn and checks that the log is missing. It then appends at 0, reads the next position
 * from HEAD and appends there. Next it shows that an append at an out-of-date position is refused,
 * and it reads back only the new tail by byte range. The server's stored bytes are then compared
 * with the whole expected log. A separate test checks that a refused archive restore never reaches
 * onRestoreSuccess.
 */
package cn.com.jalranix.obslib;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.alibaba.sdk.android.oss.model.AppendObjectResult;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.alibaba.sdk.android.oss.model.HeadObjectResult;
import com.google.gson.Gson;
import com.obs.services.model.ObjectMetadata;
import com.obs.services.model.ObsObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import cn.com.jalranix.list.utils.ObsUtils;
import cn.com.jalranix.obslib.CloudStandIn.Outcome;
import cn.com.jalranix.obslib.bean.AliOssStsTokenBean;
import cn.com.jalranix.obslib.bean.HuaweiCloudIAMTokenBean;
import cn.com.jalranix.obslib.bean.HuaweiIAMSecurityTokenBean;
import cn.com.jalranix.obslib.utils.AliOssUtils;
import cn.com.jalranix.obslib.utils.HuaweiCloudUtils;
import cn.com.jalranix.obslib.utils.SharedObsUtils;
import standin.storage.StorageStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The append logs (markprocess, markimages, historyprocess, marklists) through AliOssUtils and
 * HuaweiCloudUtils as HomeActivity, the editor and the history screens use them, against the
 * storage stand-in with credentials from its token service.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ObjectStorageTest {
    /**
     * Shared by all tests and kept between them, so each test uses its own object key in order to
     * start from a missing object.
     */
    private static StorageStandIn standIn;

    @BeforeClass
    public static void startStandIn() throws Exception {
        // Started once before the first test; stopStandIn stops it after the last one.
        standIn = StorageStandIn.start(0);
    }

    @AfterClass
    public static void stopStandIn() {
        standIn.stop();
    }

    /**
     * Reads the whole stream as UTF-8 and closes it, even when reading throws.
     */
    private static String body(InputStream in) throws Exception {
        try (InputStream content = in) {
            return new String(content.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void ossAppendChainHeadAndRangedRead() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CloudStandIn.aliStsToken(context, standIn);
        AliOssStsTokenBean data = ObsUtils.getAliOssStsToken(context, "data", true);
        assertNotNull(data);
        String key = "todo.list/markprocess/N1.json";

        // A missing log: doesObjectExist says false, so the first append goes at 0.
        Outcome exists = new Outcome();
        AliOssUtils.isFileExist(context, data, key, exists.oss());
        assertEquals(Boolean.FALSE, exists.await().result);

        Outcome first = new Outcome();
        // "AAAA" is 4 bytes, so an append at 0 gives a next position of 4.
        AliOssUtils.appendUploadByte(context, data, key, "AAAA", 0, first.oss());
        assertEquals(4L, (long) ((AppendObjectResult) first.await().result).getNextPosition());

        // The next position comes from HEAD, as the callers read it.
        Outcome head = new Outcome();
        AliOssUtils.getFileInfo(context, data, key, head.oss());
        // The x-oss-next-append-position header is taken from the raw metadata as a string and
        // parsed, which gives 4 here.
        long position = Long.valueOf(((HeadObjectResult) head.await().result).getMetadata().getRawMetadata()
                .get("x-oss-next-append-position").toString());
        assertEquals(4L, position);

        Outcome second = new Outcome();
        AliOssUtils.appendUploadByte(context, data, key, ",BBBBB", position, second.oss());
        // 4 plus the 6 bytes of ",BBBBB" gives 10.
        assertEquals(10L, (long) ((AppendObjectResult) second.await().result).getNextPosition());

        Outcome stale = new Outcome();
        // Reusing position 4 while the object is 10 bytes long is refused; the callback gets
        // COMMON_ERR with the storage's error code as its message.
        AliOssUtils.appendUploadByte(context, data, key, ",CC", position, stale.oss());
        stale.await();
        assertEquals(AliOssUtils.COMMON_ERR, stale.code);
        assertEquals("PositionNotEqualToLength", stale.message);

        // The new tail only, [position, next - 1], as the editor reads it.
        Outcome range = new Outcome();
        // Bytes 4 through 9 inclusive are exactly the six bytes of the second append.
        AliOssUtils.downRangeFile(context, data, key, 4, 9, range.oss());
        assertEquals(",BBBBB", body(((GetObjectResult) range.await().result).getObjectContent()));
        // Read straight from the server's store rather than through the client, which shows that
        // the refused append wrote nothing.
        assertEquals("AAAA,BBBBB", new String(standIn.object("data", key), StandardCharsets.UTF_8));
    }

    @Test
    public void ossRestoreThatFailsIsNotReportedAsRestored() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CloudStandIn.aliStsToken(context, standIn);
        AliOssStsTokenBean img = ObsUtils.getAliOssStsToken(context, "img", true);
        File file = new File(context.getCacheDir(), "N3.png");
        // A three-byte file in the cache directory gives uploadImg a real path to read from.
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        String key = "todo.list/img/N3.png";
        Outcome upload = new Outcome();
        AliOssUtils.uploadImg(context, img, key, file.getPath(), upload.oss());
        assertNotNull(upload.await().result);

        // The object is not archived, so the storage refuses to restore it.
        Outcome restore = new Outcome();
        AliOssUtils.restoreImgArchive(context, img, key, restore.oss());
        assertEquals(AliOssUtils.COMMON_ERR, restore.await().code);
        // Advances the main looper's clock by 61 seconds and runs every task that becomes due, so
        // a restore notice posted to the main thread with a delay up to that long would arrive
        // before the null check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertNull(restore.restored);
    }

    @Test
    public void obsAppendChainHeadAndRangedRead() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CloudStandIn.huaweiTokens(context, standIn);
        // The IAM token is read back from the JSON that huaweiTokens stored, because every OBS
        // call below takes it along with the security token.
        HuaweiCloudIAMTokenBean iam = new Gson().fromJson(SharedObsUtils.getHuaweiCloudIAMToken(context), HuaweiCloudIAMTokenBean.class);
        HuaweiIAMSecurityTokenBean security = ObsUtils.getHuaweiIAMSecurityToken(context, true);
        assertNotNull(security);
        String key = "todo.list/historyprocess/N2.json";

        // HEAD of a missing log is NOT_EXIT_FILE_ERR, which makes HomeActivity append at 0.
        Outcome missing = new Outcome();
        // The same "history" name is passed to every call and is also used to read the server's
        // store at the end.
        HuaweiCloudUtils.getFileInfo(security, iam, "history", key, missing.obs());
        assertEquals(HuaweiCloudUtils.NOT_EXIT_FILE_ERR, missing.await().code);

        Outcome first = new Outcome();
        HuaweiCloudUtils.appendUploadByte(security, iam, "history", key, "e30=", 0, first.obs());
        // "e30=" is 4 characters, so the next position is 4.
        assertEquals(4L, ((com.obs.services.model.AppendObjectResult) first.await().result).getNextPosition());

        Outcome head = new Outcome();
        HuaweiCloudUtils.getFileInfo(security, iam, "history", key, head.obs());
        // Unlike the OSS header string, the OBS metadata gives the next position directly as a
        // number.
        long position = ((ObjectMetadata) head.await().result).getNextPosition();
        assertEquals(4L, position);

        Outcome second = new Outcome();
        HuaweiCloudUtils.appendUploadByte(security, iam, "history", key, ",eyJ9", position, second.obs());
        // 4 plus the 5 characters of ",eyJ9" gives 9.
        assertEquals(9L, ((com.obs.services.model.AppendObjectResult) second.await().result).getNextPosition());

        Outcome stale = new Outcome();
        // Position 0 against a 9-byte object is refused with COMMON_ERR and the storage's error
        // code.
        HuaweiCloudUtils.appendUploadByte(security, iam, "history", key, ",e30=", 0, stale.obs());
        stale.await();
        assertEquals(HuaweiCloudUtils.COMMON_ERR, stale.code);
        assertEquals("PositionNotEqualToLength", stale.message);

        Outcome range = new Outcome();
        // The log holds its first entry at bytes 0 to 3, the comma at 4 and the second entry at 5
        // to 8, so this range returns only the second entry, without its comma.
        HuaweiCloudUtils.downRangeFile(security, iam, "history", key, 5, 8, range.obs());
        assertEquals("eyJ9", body(((ObsObject) range.await().result).getObjectContent()));
        assertEquals("e30=,eyJ9", new String(standIn.object("history", key), StandardCharsets.UTF_8));
    }
}

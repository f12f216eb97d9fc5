/*
 * Checks how ObsUtils treats cached Aliyun OSS and Huawei Cloud credentials of a set remaining
 * lifetime, and which refresh messages it posts on the default EventBus. Each test sets the token
 * lifetime on the shared standIn and passes it with the context to CloudStandIn before any
 * ObsUtils lookup. Registration before each test lets onObsExpired record every message type
 * posted during that test.
 */
package cn.com.jalranix.list.utils;

import android.app.Application;
import android.content.Context;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import cn.com.jalranix.list.enums.ObsExpiredMsgTypeEnum;
import cn.com.jalranix.list.event.ObsExpiredEventMsg;
import cn.com.jalranix.obslib.CloudStandIn;
import standin.storage.StorageStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * ObsUtils' rules for cached credentials, with credentials the token stand-in issues for a given
 * lifetime: under an hour left asks for a refresh and still gives the credential; under half an
 * hour it is not used (image use keeps it down to 15 minutes).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ObsUtilsTest {
    /**
     * Static so one instance, started with argument 0, serves both tests and is stopped once after
     * them.
     */
    private static StorageStandIn standIn;
    /**
     * JUnit makes a new test object per test, so this list starts empty each time.
     */
    private final List<ObsExpiredMsgTypeEnum> refreshes = new ArrayList<>();

    @BeforeClass
    public static void startStandIn() throws Exception {
        standIn = StorageStandIn.start(0);
    }

    @AfterClass
    public static void stopStandIn() {
        standIn.stop();
    }

    @Before
    public void listen() {
        // Without registration no message reaches onObsExpired, and the refresh count check would
        // fail.
        EventBus.getDefault().register(this);
    }

    @After
    public void stopListening() {
        // Unregistering keeps a finished test object from receiving later tests' messages.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Under EventBus's default POSTING mode, a message posted on the test thread is added here
     * before the post returns, so the assertions can read the list directly.
     */
    @Subscribe
    public void onObsExpired(ObsExpiredEventMsg msg) {
        refreshes.add(msg.getType());
    }

    @Test
    public void underAnHourLeftAsksForRefreshAndIsStillUsed() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // 45 minutes is under an hour but over half an hour, so every lookup returns a credential
        // and also asks for a refresh.
        standIn.setTokenLifetime(45 * 60);
        CloudStandIn.aliStsToken(context, standIn);
        CloudStandIn.huaweiTokens(context, standIn);

        assertNotNull(ObsUtils.getAliOssStsToken(context, "data", false));
        assertNotNull(ObsUtils.getHuaweiCloudIAMToken(context, false));
        assertNotNull(ObsUtils.getHuaweiIAMSecurityToken(context, false));
        // Each of the three lookups posts exactly one message, one per credential type.
        assertEquals(3, refreshes.size());
        assertTrue(refreshes.contains(ObsExpiredMsgTypeEnum.ALIOOS));
        assertTrue(refreshes.contains(ObsExpiredMsgTypeEnum.HEIWEIIAMTOKEN));
        assertTrue(refreshes.contains(ObsExpiredMsgTypeEnum.HUAWEISECURITY));
    }

    @Test
    public void underHalfAnHourLeftIsNotUsed() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // 20 minutes is under half an hour, so plain lookups return null, but it is over 15
        // minutes, so image lookups still return a credential.
        standIn.setTokenLifetime(20 * 60);
        CloudStandIn.aliStsToken(context, standIn);
        CloudStandIn.huaweiTokens(context, standIn);

        assertNull(ObsUtils.getAliOssStsToken(context, "data", false));
        assertNull(ObsUtils.getHuaweiCloudIAMToken(context, false));
        assertNull(ObsUtils.getHuaweiIAMSecurityToken(context, false));
        // Image work keeps a credential until 15 minutes are left.
        assertNotNull(ObsUtils.getAliOssStsToken(context, "img", true));
        assertNotNull(ObsUtils.getHuaweiIAMSecurityToken(context, true));
        // None of these lookups posts a refresh, neither the refused ones nor the image ones.
        assertTrue(refreshes.isEmpty());
    }
}

/*
 * Routes EventBus events posted anywhere in the app to typed hook methods that subclasses
 * override. The activity registers with the default bus in initDatas and unregisters in onDestroy,
 * so events reach it only between those two calls. onEventBackgroundThread receives every event,
 * tests it against each known message class in turn, and calls the matching hook. All hooks are
 * empty by default, so a subclass reacts only to the events whose hooks it overrides.
 */
package cn.com.jalranix.list.activity;

import cn.com.jalranix.lib.activity.BaseActivity;
import cn.com.jalranix.lib.event.UserExpiredEventMsg;
import cn.com.jalranix.list.event.BackstageSaveEventMsg;
import cn.com.jalranix.list.event.MarkDataSaveEventMsg;
import cn.com.jalranix.list.event.MarkImgHandleEventMsg;
import cn.com.jalranix.list.event.ModerationEventMsg;
import cn.com.jalranix.list.event.NoteListEventMsg;
import cn.com.jalranix.list.event.ObsExpiredEventMsg;
import cn.com.jalranix.list.event.ObsExpiredReplyEventMsg;
import cn.com.jalranix.list.event.ObsMarkListsEventMsg;
import cn.com.jalranix.list.event.ObsModerationEventMsg;
import cn.com.jalranix.list.event.OrderEventMsg;
import cn.com.jalranix.list.event.UnreadEventMsg;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class BaseEventActivity extends BaseActivity {

    @Override
    public void initDatas() {
        // A subclass that overrides initDatas must call super.initDatas, otherwise it is never
        // registered and none of its hooks fire. Registering the same instance twice makes
        // EventBus throw.
        EventBus.getDefault().register(this);
    }

    /**
     * BACKGROUND mode runs this off the main thread when the event is posted from the main thread,
     * so hooks must not touch views directly and must hand UI work to the main thread. Because the
     * parameter type is Object, EventBus's default event inheritance matches every posted event
     * here.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEventBackgroundThread(Object object) {
        // Only the first matching instanceof branch runs, and an event whose class matches none of
        // them is dropped without any effect.
        if(object == null) return;

        if (object instanceof ObsExpiredEventMsg) {
            ObsExpiredEventMsg event = (ObsExpiredEventMsg) object;
            if(event != null) handleObsExpired(event);
        }else if (object instanceof ObsExpiredReplyEventMsg) {
            ObsExpiredReplyEventMsg event = (ObsExpiredReplyEventMsg) object;
            if(event != null) handleObsExpiredReply(event);
        }else if (object instanceof MarkImgHandleEventMsg) {
            MarkImgHandleEventMsg event = (MarkImgHandleEventMsg) object;
            if(event != null) handleMarkImg(event);
        } else if (object instanceof ObsModerationEventMsg) {
            ObsModerationEventMsg event = (ObsModerationEventMsg) object;
            if(event != null) handleObsModeration(event);
        } else if (object instanceof BackstageSaveEventMsg) {
            BackstageSaveEventMsg event = (BackstageSaveEventMsg) object;
            if(event != null) handleBackstageSave(event);
        } else if (object instanceof MarkDataSaveEventMsg) {
            MarkDataSaveEventMsg event = (MarkDataSaveEventMsg) object;
            if(event != null) handleMarkDataSave(event);
        } else if (object instanceof ObsMarkListsEventMsg) {
            ObsMarkListsEventMsg event = (ObsMarkListsEventMsg) object;
            if(event != null) handleObsMarkList(event);
        } else if(object instanceof UserExpiredEventMsg) {
            // The user-expired event object is not passed on; the hook only signals that the event
            // occurred.
            handleUserExpired();
        } else if (object instanceof NoteListEventMsg) {
            NoteListEventMsg event = (NoteListEventMsg) object;
            if(event != null) handleNoteLists(event);
        } else if(object instanceof UnreadEventMsg) {
            UnreadEventMsg event = (UnreadEventMsg) object;
            if(event != null) hanldeUnreadMsg(event);
        } else if (object instanceof OrderEventMsg) {
            OrderEventMsg event = (OrderEventMsg) object;
            if(event != null) handleOrderEvent(event);
        } else if (object instanceof ModerationEventMsg) {
            ModerationEventMsg event = (ModerationEventMsg) object;
            if(event != null) handleModerationEvent(event);
        }
    }

    //处理过期记录
    protected void handleObsExpired(ObsExpiredEventMsg eventMsg) {}
    //处理过期记录回复
    protected void handleObsExpiredReply(ObsExpiredReplyEventMsg eventMsg) {}
    //处理图片文稿
    protected void handleMarkImg(MarkImgHandleEventMsg eventMsg) {}
    //处理通知情况
    protected void handleObsModeration(ObsModerationEventMsg eventMsg) {}
    //幕前-幕后数据同步情况
    protected void handleBackstageSave(BackstageSaveEventMsg eventMsg) {}
    //处理文件内容更新情况
    protected void handleMarkDataSave(MarkDataSaveEventMsg eventMsg) {}
    //过期图片返回
    protected void handleObsMarkList(ObsMarkListsEventMsg eventMsg) {}
    //用户过期
    protected void handleUserExpired() {}
    //笔记列表返回
    protected void handleNoteLists(NoteListEventMsg eventMsg) {}
    //包含的通知消息情况
    protected void hanldeUnreadMsg(UnreadEventMsg eventMsg) {}
    //订单处理情况
    protected void handleOrderEvent(OrderEventMsg eventMsg) {}
    //消息通知处理情况
    protected void handleModerationEvent(ModerationEventMsg eventMsg) {}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering here stops the bus from calling hooks on a destroyed activity and releases
        // the reference the bus holds to it.
        EventBus.getDefault().unregister(this);
    }
}

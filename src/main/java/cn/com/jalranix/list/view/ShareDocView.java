/*
 * Bottom sheet offering ways to share one file. setFilePath picks an image or generic MIME type
 * from the file extension. It then asks the package manager which activities accept ACTION_SEND
 * for that type and keeps those whose package appears in ShareConfig.mapPackageManager.
 * initMenuViews turns the kept entries plus a fixed "more" entry into rows of five icon buttons
 * tagged with package names. onClick either starts the tapped package's activity with the file or
 * hands the file to SendUtils.sendAll. The menu is built from both setFilePath and
 * initPopupContent and does nothing until both the map and the container exist, so either call
 * order works.
 */
package cn.com.jalranix.list.view;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import cn.com.jalranix.lib.bean.ShareIconBean;
import cn.com.jalranix.lib.config.ShareConfig;
import cn.com.jalranix.lib.utils.DisplayUtils;
import cn.com.jalranix.lib.utils.SendUtils;
import cn.com.jalranix.list.R;

import com.lxj.xpopup.core.BottomPopupView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShareDocView extends BottomPopupView implements View.OnClickListener {
    /**
     * idx given to the extra "more" entry before the list is sorted with ShareIconBean's own
     * ordering.
     */
    private static final int MORE = 99999;
    private String filePath;
    /**
     * Share targets found for the current file, keyed by package name. It is rebuilt on every
     * accepted setFilePath and read in onClick.
     */
    private Map<String, ShareIconBean> mapPackageManager;
    private TextView tvShareTitle;
    private LinearLayout llShareMenu;
    /**
     * MIME type chosen in testingShare. The outgoing intent reuses it so it matches the query.
     */
    private String type;
    /**
     * Spacer whose height is set from the number of menu entries.
     */
    private View viewSeize;

    public ShareDocView(Context context) {
        super(context);
    }

    /**
     * An empty path is ignored, keeping any earlier path and menu.
     */
    public void setFilePath(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return;
        }
        this.filePath = filePath;
        testingShare();
    }

    private void testingShare() {
        if (TextUtils.isEmpty(filePath)) {
            return;
        }
        mapPackageManager = new HashMap<>();

        if (filePath.toLowerCase().endsWith(".jpg")
                || filePath.toLowerCase().endsWith(".png")
                || filePath.toLowerCase().endsWith(".jpeg")
                || filePath.toLowerCase().endsWith(".webp")
                || filePath.toLowerCase().endsWith(".gif")) {
            type = "image/*";
        } else {
            type = "application/*";
        }

        Intent share_intent = new Intent();
        share_intent.setAction(Intent.ACTION_SEND);
        share_intent.setType(type);//此处可发送多种文件
        PackageManager packageManager = getContext().getPackageManager();
        // Several activities of one app can match. The containsKey check keeps only the first
        // entry per package, and packages absent from ShareConfig are dropped.
        List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(share_intent, 0);
        if (resolveInfo != null && resolveInfo.size() > 0) {
            for (ResolveInfo ri : resolveInfo) {
                if (ShareConfig.mapPackageManager.containsKey(ri.activityInfo.packageName)
                        && !mapPackageManager.containsKey(ri.activityInfo.packageName)) {
                    mapPackageManager.put(ri.activityInfo.packageName, ShareConfig.mapPackageManager.get(ri.activityInfo.packageName));
                }
            }
        }

        initMenuViews();
    }


    @Override
    protected void initPopupContent() {
        super.initPopupContent();
        assignViews();
    }

    private void assignViews() {
        tvShareTitle = findViewById(R.id.tvShareTitle);
        llShareMenu = findViewById(R.id.llShareMenu);
        viewSeize = findViewById(R.id.viewSeize);
        tvShareTitle.getPaint().setFakeBoldText(true);
        initMenuViews();
    }

    private void initMenuViews() {
        // Both checks are needed because this runs from setFilePath and from assignViews, and
        // whichever runs first finds the other piece missing.
        if (llShareMenu != null && mapPackageManager != null) {
            // Cleared first so a second build, such as after a new file path, does not append
            // duplicate rows.
            llShareMenu.removeAllViews();

            try {
                int widthHeight = (int) DisplayUtils.dp2px(getContext(), 45);

                // The more entry is always appended, so the menu has at least one item even when
                // no app matched.
                List<ShareIconBean> list = new ArrayList<>(mapPackageManager.values());

                ShareIconBean moreIcon = new ShareIconBean();
                moreIcon.setPackageName("more.more");
                moreIcon.setName("更多");
                moreIcon.setIdx(MORE);
                moreIcon.setRes(R.mipmap.icon_share_more);
                list.add(moreIcon);
                Collections.sort(list);

                int menuSize = list.size();
                LinearLayout llHorMenu = null;

                LinearLayout.LayoutParams hl = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT);
                ll.weight = 1f;

                LinearLayout.LayoutParams ivLp = new LinearLayout.LayoutParams(
                        widthHeight, widthHeight);

                ivLp.setMargins(0, 0, 0, (int) DisplayUtils.dp2px(getContext(), 7));

                for (int i = 0; i < menuSize; i++) {
                    // A new row starts at every fifth item: indexes 0, 5 and 10 begin rows, so 7
                    // entries give rows of 5 and 2.
                    if ((i % 5) == 0) {
                        llHorMenu = new LinearLayout(getContext());
                        llHorMenu.setLayoutParams(hl);
                        llHorMenu.setOrientation(LinearLayout.HORIZONTAL);
                        llShareMenu.addView(llHorMenu);
                    }

                    LinearLayout llVerMenu = new LinearLayout(getContext());
                    // Zero width with weight 1 makes each cell an equal share of its row.
                    llVerMenu.setLayoutParams(ll);
                    llVerMenu.setOrientation(LinearLayout.VERTICAL);
                    llVerMenu.setGravity(Gravity.CENTER_HORIZONTAL);
                    llVerMenu.setBackgroundResource(R.drawable.btn_touch_selector);
                    llHorMenu.addView(llVerMenu);


                    ImageView image = new ImageView(getContext());
                    image.setLayoutParams(ivLp);
                    image.setImageResource(list.get(i).getRes());
                    image.setBackgroundResource(R.drawable.gray_circle_border);
                    llVerMenu.addView(image);


                    TextView tv = new TextView(getContext());
                    tv.setText(list.get(i).getName());
                    tv.setTextSize(12);
                    tv.setTextColor(ContextCompat.getColor(getContext(), R.color.color666));
                    tv.setGravity(Gravity.CENTER);
                    tv.setLetterSpacing(0.05f);
                    llVerMenu.addView(tv);

                    llVerMenu.setPadding(0, (int) DisplayUtils.dp2px(getContext(), 6), 0, (int) DisplayUtils.dp2px(getContext(), 8));


                    // The package-name tag is how onClick knows which entry was tapped.
                    llVerMenu.setTag(list.get(i).getPackageName());
                    llVerMenu.setOnClickListener(this);
                }

                // Weight of a blank filler that takes the unused cells of the last row, so its
                // items keep the same width as in full rows. Traces: 7 entries give 10-7=3; 5
                // entries give 0 and no filler; 1 entry gives 4; 12 entries give 3. Past 15
                // entries the result is negative and no filler is added.
                int viewSeizeNum = 5;
                if (viewSeizeNum > (15 - menuSize)) {
                    viewSeizeNum = (15 - menuSize);
                } else if (viewSeizeNum > (10 - menuSize)) {
                    viewSeizeNum = (10 - menuSize);
                } else if (viewSeizeNum > (5 - menuSize)) {
                    viewSeizeNum = (5 - menuSize);
                }

                if (viewSeizeNum > 0) {
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                            0, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.weight = viewSeizeNum;

                    LinearLayout vs = new LinearLayout(getContext());
                    vs.setLayoutParams(layoutParams);
                    llHorMenu.addView(vs);
                }

                LinearLayout.LayoutParams viewSeizeLp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        (int) DisplayUtils.dp2px(getContext(), menuSize <= 5 ? 33 : (menuSize <= 10 ? 30 : 25)));
                viewSeize.setLayoutParams(viewSeizeLp);
            } catch (Exception e) {
            }
        }
    }


    /**
     * Stored targets are checked before the "more" tag. The popup dismisses for any non-empty tag,
     * including when starting the activity throws.
     */
    @Override
    public void onClick(View view) {
        if (view.getTag() != null) {
            String packageName = view.getTag().toString();
            if (!TextUtils.isEmpty(packageName)) {
                if (mapPackageManager.containsKey(packageName)) {
                    ShareIconBean shareIconBean = mapPackageManager.get(packageName);
                    if (shareIconBean != null) {
                        try {
                            Intent intent = new Intent();
                            // Uses an explicit component from the stored activity name, so the
                            // chosen app opens directly rather than through a chooser.
                            intent.setComponent(new ComponentName(packageName, shareIconBean.getActName()));
                            intent.setAction(Intent.ACTION_SEND);
                            intent.setType(type);
                            // The file URI is built by SendUtils with the target package name
                            // passed in.
                            intent.putExtra(Intent.EXTRA_STREAM,
                                    SendUtils.getFileUri(getContext(), new File(filePath), packageName));
                            getContext().startActivity(intent);
                        } catch (Exception e) {
                        }
                    }

                } else if (packageName.toLowerCase().equals("more.more")) {
                    SendUtils.sendAll(getContext(), new File(filePath));
                }
                dismiss();
            }
        }
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.share_doc_view;
    }


}

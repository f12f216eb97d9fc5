/*
 * Builds a formatting toolbar inside a LinearLayout that works in two directions. Taps on its
 * style buttons, heading labels and generated color swatches are forwarded to an OnMarkListener.
 * setStyles takes StyleBean name/value pairs describing the current selection and repaints the
 * matching controls in themeYellow. Clicking never changes the highlights itself; they change only
 * when the host calls setStyles again. The value linking the two directions is bgColor, which
 * setStyles may switch and the background button sends.
 */
package cn.com.jalranix.list.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import cn.com.norsavio.editorlib.web.mark.bean.StyleBean;
import cn.com.norsavio.editorlib.web.mark.callback.OnMarkListener;
import cn.com.jalranix.lib.utils.DisplayUtils;
import cn.com.jalranix.list.R;
import cn.com.jalranix.list.utils.ColorUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 键盘工具栏: 第一排：加粗、斜体、下划线、删除线、背景
 * 第二排：一级标题、二级标题、三级标题、四级标题、五级标题、六级标题、正文
 * 第三排：颜色列表
 * 使用：{
 * 1.调用setStyles方法，设置已选择内容的样式
 * 2.设置setOnMarkListener监听：点击对应控件，要设置对应的style样式
 * }
 */
public class TypefaceToolbarView extends LinearLayout implements View.OnClickListener {

    private RelativeLayout rlToolBold;//加粗
    private RelativeLayout rlToolItalic;//斜体
    private RelativeLayout rlToolUnderline;//下划线
    private RelativeLayout rlToolStrike;//删除线
    private RelativeLayout rlToolBackground;//背景色
    /**
     * These icons are tinted themeBlack by initToolbarView or themeYellow by setStyle to show
     * whether the selection has that style; the surrounding RelativeLayouts are the ones that
     * receive the clicks.
     */
    private ImageView ivToolBold;
    private ImageView ivToolItalic;
    private ImageView ivToolUnderline;
    private ImageView ivToolStrike;

    private TextView tvTitleOne;//一级标题
    private TextView tvTitleTwo;//二级标题
    private TextView tvTitleThree;//三级标题
    private TextView tvTitleFour;//四级标题
    private TextView tvTitleFive;//五级标题
    private TextView tvTitleSix;//六级标题
    private TextView tvTitleBody;//正文

    /**
     * Filled by setView with one RelativeLayout cell per palette entry.
     */
    private LinearLayout llColorLists;//颜色列表

    //设置：加粗、斜体、下划线、删除线、背景色、前景色、段落标题
    private OnMarkListener onMarkListener;

    /**
     * Palette strings in display order; index i matches the cell at index i of listColorViews,
     * which also carries the string in its tag as "color:" plus the value.
     */
    private List<String> listColors;//色值
    /**
     * Stays null until setView runs, which is why initToolbarView checks it: its first call comes
     * from initViews, before any swatch exists.
     */
    private List<View> listColorViews;//子元素

    /**
     * Inflated with a null parent, so its layout params are set by hand before it is added as this
     * layout's only child.
     */
    private View view;//顶部根元素

    /**
     * Sent unchanged by the background button. setStyleValue replaces it with "#ffffff" when the
     * selection already has a background color, and initToolbarValue restores this value on each
     * non-empty setStyles call.
     */
    private String bgColor = "rgba(255, 245, 121, .5)";//默认黄色背景色

    /**
     * Created on the constructing thread and used only to re-enable a tapped control after the
     * click lock.
     */
    private Handler handler = new Handler();

    public void setOnMarkListener(OnMarkListener onMarkListener) {
        this.onMarkListener = onMarkListener;
    }

    /**
     * The step order matters: setView needs listColors from initDatas and llColorLists from
     * initViews, and setListener needs the views found by initViews.
     */
    public TypefaceToolbarView(Context context, AttributeSet attrs) {
        super(context, attrs);

        view = LayoutInflater.from(context).inflate(R.layout.typeface_view, null);
        view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        initViews();
        initDatas();
        setView();
        setListener();

        addView(view);
    }

    public TypefaceToolbarView(Context context) {
        this(context, null);
    }

    private void initViews() {
        rlToolBold = (RelativeLayout) view.findViewById(R.id.rlToolBold);
        rlToolItalic = (RelativeLayout) view.findViewById(R.id.rlToolItalic);
        rlToolUnderline = (RelativeLayout) view.findViewById(R.id.rlToolUnderline);
        rlToolStrike = (RelativeLayout) view.findViewById(R.id.rlToolStrike);
        rlToolBackground = (RelativeLayout) view.findViewById(R.id.rlToolBackground);
        ivToolBold = (ImageView) view.findViewById(R.id.ivToolBold);
        ivToolItalic = (ImageView) view.findViewById(R.id.ivToolItalic);
        ivToolUnderline = (ImageView) view.findViewById(R.id.ivToolUnderline);
        ivToolStrike = (ImageView) view.findViewById(R.id.ivToolStrike);
        tvTitleOne = (TextView) view.findViewById(R.id.tvTitleOne);
        tvTitleTwo = (TextView) view.findViewById(R.id.tvTitleTwo);
        tvTitleThree = (TextView) view.findViewById(R.id.tvTitleThree);
        tvTitleFour = (TextView) view.findViewById(R.id.tvTitleFour);
        tvTitleFive = (TextView) view.findViewById(R.id.tvTitleFive);
        tvTitleSix = (TextView) view.findViewById(R.id.tvTitleSix);
        tvTitleBody = (TextView) view.findViewById(R.id.tvTitleBody);

        llColorLists = (LinearLayout) view.findViewById(R.id.llColorLists);

        // At this point listColorViews is still null, so only the icons and heading labels are
        // reset; the swatch selection is first set in setView.
        initToolbarView();
    }

    private void initDatas() {
        // There are eleven entries. The last two are near-white values that onClick treats
        // specially: #FCFCFC is sent as #ffffff and #FAFAFA sends nothing.
        listColors = new ArrayList<>();
        listColors.add("#181818");
        listColors.add("#808080");
        listColors.add("#FF3300");
        listColors.add("#FF7800");
        listColors.add("#FFD900");
        listColors.add("#3FF330");
        listColors.add("#37D9F0");
        listColors.add("#0D94FC");
        listColors.add("#7031F8");
        listColors.add("#FCFCFC");
        listColors.add("#FAFAFA");
    }

    private static final String TAG_BOLD = "strong";
    private static final String TAG_ITALIC = "emph";
    private static final String TAG_UNDERLINE = "u";
    private static final String TAG_STRIKE = "strike";
    private static final String TAG_LABEL = "label";
    private static final String TAG_HEADING = "heading";
    private static final String TAG_SPAN = "span";
    private static final String TAG_TAG = "tag";

    private void setView() {
        int number = listColors.size();

        // Each cell is an eighth of the screen width minus 37dp. For example, on a 1080 px screen
        // where 37dp is 111 px, the width is (1080 - 111) / 8 = 121 px per cell, so the eleven
        // cells take 1331 px, more than the computed width.
        int screenWidth = (int) (Resources.getSystem().getDisplayMetrics().widthPixels - DisplayUtils.dp2px(getContext(), 37));//强制减去
        int heightAvatar = (int) DisplayUtils.dp2px(getContext(), 22.5f);

        // A single LayoutParams instance is shared by every cell.
        LayoutParams params = new LayoutParams(screenWidth / 8, LayoutParams.MATCH_PARENT);

        RelativeLayout relativeLayout;
        CircleShapView shapView;
        RelativeLayout.LayoutParams shapParams;

        listColorViews = new ArrayList<>();
        for (int i = 0; i < number; i++) {
            relativeLayout = new RelativeLayout(getContext());
            relativeLayout.setBackgroundResource(R.drawable.btn_touch_selector);
            relativeLayout.setLayoutParams(params);
            // The tag is the link back to the palette: onClick strips the "color:" prefix to get
            // the value to send, and setStyleColor searches the tag for the normalized color.
            relativeLayout.setTag("color:" + listColors.get(i));

            shapView = new CircleShapView(getContext());
            shapParams = new RelativeLayout.LayoutParams(heightAvatar, heightAvatar);
            shapParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            shapView.setLayoutParams(shapParams);
            shapView.setPaintColor(Color.parseColor(listColors.get(i)));
            // The flags are true for the first and last index respectively, e.g. (true, false) for
            // #181818 and (false, true) for #FAFAFA.
            shapView.setSelected(i == 0, i == (number - 1));//第一个和最后一个样式

            relativeLayout.addView(shapView);
            // Cells get no id, so onClick reaches them only through its final tag branch.
            relativeLayout.setOnClickListener(this);
            listColorViews.add(relativeLayout);
            llColorLists.addView(relativeLayout);
        }
    }

    /**
     * Overloads View.setEnabled(boolean) as a click lock: the tapped control is disabled and
     * re-enabled 350 ms later through handler, so a second tap inside that window is not
     * delivered. The parameter shadows the root field view, so the runnable re-enables the tapped
     * control, not the root.
     */
    private void setEnabled(View view) {
        if (view != null) {
            view.setEnabled(false);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.setEnabled(true);
                }
            }, 350L);
        }
    }

    //设置，选择内容的样式： 颜色值、为Html标签：{strong-加粗、emph-斜体、u-下划线、strike-删除线、span-字体颜色、
    // label-背景色、heading-段落：1~6}
    public void setStyles(List<StyleBean> styles) {
        // A null or empty list returns without touching anything, so the previous highlights stay
        // as they were.
        if (styles != null && styles.size() > 0) {
            // Resetting first means a style absent from the new list loses its highlight, and
            // resetting bgColor drops a "#ffffff" left over from an earlier selection.
            initToolbarView();
            initToolbarValue();

            int size = styles.size();
            StyleBean styleBean;
            for (int i = 0; i < size; i++) {
                styleBean = styles.get(i);
                if (styleBean != null) {
                    setStyle(styleBean);
                }
            }
        }
    }

    //设置为选中状态
    private void setStyle(StyleBean styleBean) {
        // Names are compared in lower case, so "STRONG" also matches; empty or unknown names are
        // ignored.
        if (!TextUtils.isEmpty(styleBean.getName())) {
            if (styleBean.getName().toLowerCase().equals(TAG_BOLD)) {//加粗
                ivToolBold.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(),
                        R.color.themeYellow)));
            } else if (styleBean.getName().toLowerCase().equals(TAG_ITALIC)) {//斜体
                ivToolItalic.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(),
                        R.color.themeYellow)));
            } else if (styleBean.getName().toLowerCase().equals(TAG_UNDERLINE)) {//下划线
                ivToolUnderline.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(),
                        R.color.themeYellow)));
            } else if (styleBean.getName().toLowerCase().equals(TAG_STRIKE)) {//删除线
                ivToolStrike.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(),
                        R.color.themeYellow)));
            } else if (styleBean.getName().toLowerCase().equals(TAG_LABEL)) {//正文、标题（处理背景色）
                // For label, the value is a CSS declaration string, and only the presence of a
                // background color is used.
                if (!TextUtils.isEmpty(styleBean.getValue())) {
                    setStyleValue(styleBean.getValue());
                }
            } else if (styleBean.getName().toLowerCase().equals(TAG_HEADING)) {//段落（处理对应字体：数字1~6）
                // For heading, the value must be a plain integer string such as "2".
                if (!TextUtils.isEmpty(styleBean.getValue())) {
                    setStyleHeading(styleBean.getValue());
                }
            } else if (styleBean.getName().toLowerCase().equals(TAG_SPAN)) {//选择内容，字体颜色
                // For span, the value is a CSS declaration string, not a bare color; setStyleColor
                // extracts the color from it.
                if (!TextUtils.isEmpty(styleBean.getValue())) {
                    setStyleColor(styleBean.getValue());
                }
            }
        }
    }

    //颜色（格式#000000,#0,#00,#ffffff,rgb(a),gray,red）
    private void setStyleColor(String value) {
        if (listColorViews != null) {
            try {
                // For example, "font-size: 14px; color: #F30" splits into two declarations. Only
                // one whose key is exactly "color" is used, so "background-color: ..." is skipped,
                // and the loop stops at the first match.
                String[] color = value.split(";");
                String colorText = "";

                if (color != null && color.length > 0) {
                    int sizeColor = color.length;

                    String[] colorValue;
                    for (int j = 0; j < sizeColor; j++) {
                        if (!TextUtils.isEmpty(color[j])) {
                            colorValue = color[j].split(":");
                            // A declaration with more than one colon splits into more than two
                            // parts and is skipped.
                            if (colorValue != null && colorValue.length == 2 && !TextUtils.isEmpty(colorValue[0].trim()) && !TextUtils.isEmpty(colorValue[1].trim())) {
                                if (colorValue[0].trim().toLowerCase().equals("color")) {
                                    colorText = colorValue[1].trim().toLowerCase();

                                    //将rgb或者rgba等类型，颜色转换为#000000类型
                                    if (colorText.startsWith("rgb(") || colorText.startsWith("rgba(")) {
                                        // The result of ColorUtils.getTextColor replaces the text
                                        // and still goes through the shortening rules below if it
                                        // starts with "#".
                                        colorText = ColorUtils.getTextColor(colorText);
                                    }

                                    //#ab => #aaabbb，#abc => #aabbcc
                                    if (!TextUtils.isEmpty(colorText) && colorText.startsWith("#")) {
                                        // Short forms repeat each digit three times for length 3
                                        // and twice for length 4; e.g. "#f30" becomes "#ff3300",
                                        // which matches the #FF3300 swatch.
                                        if (colorText.length() == 3) {
                                            colorText = colorText.substring(0, 1) + colorText.substring(1, 2) + colorText.substring(1, 2)
                                                    + colorText.substring(1, 2) + colorText.substring(2, 3) + colorText.substring(2, 3)
                                                    + colorText.substring(2, 3);
                                        } else if (colorText.length() == 4) {
                                            colorText = colorText.substring(0, 1) + colorText.substring(1, 2) + colorText.substring(1, 2)
                                                    + colorText.substring(2, 3) + colorText.substring(2, 3) + colorText.substring(3, 4)
                                                    + colorText.substring(3, 4);
                                        } else if (colorText.length() == 9) {//带透明度#AARRGGBB
                                            // Drops the two alpha digits after "#": "#80ff3300"
                                            // becomes "#ff3300".
                                            colorText = colorText.substring(0, 1) + colorText.substring(3, 9);
                                        } else if (colorText.length() > 7) {
                                            // Any other longer value, such as an 8-character one,
                                            // is cut to seven characters.
                                            colorText = colorText.substring(0, 7);
                                        }
                                    }

                                    break;
                                }
                            }
                        }
                    }
                }

                //设置颜色值（直接比对）
                if (!TextUtils.isEmpty(colorText)) {
                    // Named colors such as "red" do not start with "#", pass through unchanged,
                    // match no tag and therefore end up selecting the last swatch.
                    colorText = colorText.toUpperCase();

                    // Pure white is mapped to #FCFCFC because that is the value stored in the
                    // white swatch's tag.
                    if (colorText.equals("#FFFFFF")) {
                        colorText = "#FCFCFC";
                    }

                    RelativeLayout relativeLayout;

                    int size = listColorViews.size();
                    int i;
                    for (i = 0; i < size; i++) {
                        relativeLayout = (RelativeLayout) listColorViews.get(i);
                        if (relativeLayout != null) {
                            // This clears the first-swatch selection left by initToolbarView,
                            // since the other swatches were already cleared there; if the first
                            // swatch matches, it is selected again just below.
                            if (i == 0) {
                                CircleShapView shapView = (CircleShapView) relativeLayout.getChildAt(0);
                                shapView.setSelected(false);
                            }

                            if (relativeLayout.getTag() != null) {
                                String tagColor = relativeLayout.getTag().toString();
                                // This is a substring search in text like "COLOR:#FF3300". The
                                // first matching cell is selected and the loop breaks, leaving i
                                // below size.
                                if (!TextUtils.isEmpty(tagColor) && tagColor.trim().toUpperCase().indexOf(colorText) > -1) {
                                    CircleShapView shapView = (CircleShapView) relativeLayout.getChildAt(0);
                                    shapView.setSelected(true);
                                    break;
                                }
                            }
                        }
                    }

                    //未匹配到时，选中最后一个
                    if (i == size) {
                        relativeLayout = (RelativeLayout) listColorViews.get(size - 1);
                        if (relativeLayout != null) {
                            CircleShapView shapView = (CircleShapView) relativeLayout.getChildAt(0);
                            shapView.setSelected(true);
                        }
                    }
                }
            } catch (Exception ex) {
                // A failed cast of a child view, or get(-1) on an empty listColorViews, ends here,
                // possibly with the swatch state only partly updated.
                ex.printStackTrace();
            }
        }
    }

    //段落字体（取出对应数字，设置对应标题的选中颜色）
    private void setStyleHeading(String value) {
        try {
            // Non-numeric or padded values such as "h2" or " 2" throw NumberFormatException, which
            // the empty catch swallows, leaving the heading labels as reset.
            int number = Integer.valueOf(value);

            if (number == 1) {
                tvTitleOne.setTextColor(ContextCompat.getColor(getContext(), R.color.themeYellow));
            } else if (number == 2) {
                tvTitleTwo.setTextColor(ContextCompat.getColor(getContext(), R.color.themeYellow));
            } else if (number == 3) {
                tvTitleThree.setTextColor(ContextCompat.getColor(getContext(), R.color.themeYellow));
            } else if (number == 4) {
                tvTitleFour.setTextColor(ContextCompat.getColor(getContext(), R.color.themeYellow));
            } else if (number == 5) {
                tvTitleFive.setTextColor(ContextCompat.getColor(getContext(), R.color.themeYellow));
            } else if (number == 6) {
                tvTitleSix.setTextColor(ContextCompat.getColor(getContext(), R.color.themeYellow));
            }

            //选中标题时，正文取消选中
            if (number > 0 && number < 7) {
                tvTitleBody.setTextColor(ContextCompat.getColor(getContext(), R.color.themeBlack));
            }
        } catch (Exception ex) {

        }
    }

    //正文/标题样式：如 text-decoration: line-through;background-color: #ff5821;
    private void setStyleValue(String value) {
        // Only the presence of "background-color:" counts, not its value; "background-color :"
        // with a space before the colon is not found. On a match, the next background tap sends
        // white instead of the default yellow.
        String mValue = value.trim().toLowerCase();
        if (mValue.indexOf("background-color:") > -1) {//设置背景色
            bgColor = "#ffffff";
        }
    }

    //初始化工具栏的值
    private void initToolbarValue() {
        // Called only from setStyles, before the beans are applied.
        bgColor = "rgba(255, 245, 121, .5)";//默认黄色背景
    }

    //初始化工具栏按钮：默认全部为“黑色”，当选中哪项，再去设置该项的样式为“黄色”
    private void initToolbarView() {
        ivToolBold.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.themeBlack)));
        ivToolItalic.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.themeBlack)));
        ivToolUnderline.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.themeBlack)));
        ivToolStrike.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.themeBlack)));
        // Body text starts highlighted; setStyleHeading clears it only for levels 1 to 6.
        tvTitleBody.setTextColor(ContextCompat.getColor(getContext(), R.color.themeYellow));
        tvTitleOne.setTextColor(ContextCompat.getColor(getContext(), R.color.themeBlack));
        tvTitleTwo.setTextColor(ContextCompat.getColor(getContext(), R.color.themeBlack));
        tvTitleThree.setTextColor(ContextCompat.getColor(getContext(), R.color.themeBlack));
        tvTitleFour.setTextColor(ContextCompat.getColor(getContext(), R.color.themeBlack));
        tvTitleFive.setTextColor(ContextCompat.getColor(getContext(), R.color.themeBlack));
        tvTitleSix.setTextColor(ContextCompat.getColor(getContext(), R.color.themeBlack));

        //颜色列表：默认选中第一个
        if (listColorViews != null) {
            int size = listColorViews.size();
            RelativeLayout relativeLayout;
            try {
                for (int i = 0; i < size; i++) {
                    relativeLayout = (RelativeLayout) listColorViews.get(i);
                    if (relativeLayout != null) {
                        CircleShapView shapView = (CircleShapView) relativeLayout.getChildAt(0);
                        // With the single-flag call, only the first swatch ends up selected.
                        shapView.setSelected(i == 0);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private void setListener() {
        // Color cells get this listener in setView, not here.
        rlToolBold.setOnClickListener(this);
        rlToolItalic.setOnClickListener(this);
        rlToolUnderline.setOnClickListener(this);
        rlToolStrike.setOnClickListener(this);
        rlToolBackground.setOnClickListener(this);
        tvTitleOne.setOnClickListener(this);
        tvTitleTwo.setOnClickListener(this);
        tvTitleThree.setOnClickListener(this);
        tvTitleFour.setOnClickListener(this);
        tvTitleFive.setOnClickListener(this);
        tvTitleSix.setOnClickListener(this);
        tvTitleBody.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Without a listener, the tap returns before the click lock, so nothing is disabled.
        if (onMarkListener == null) {
            return;
        }

        //防止重复点击
        setEnabled(v);

        if (v.getId() == R.id.rlToolBold) {//加粗
            onMarkListener.setBold();
        } else if (v.getId() == R.id.rlToolItalic) {//斜体
            onMarkListener.setItalic();
        } else if (v.getId() == R.id.rlToolUnderline) {//下划线
            onMarkListener.setUnderline();
        } else if (v.getId() == R.id.rlToolStrike) {//删除线
            onMarkListener.setStrike();
        } else if (v.getId() == R.id.rlToolBackground) {//背景色
            // Sends the current bgColor, either the default rgba value or "#ffffff" as set by the
            // last setStyles call.
            onMarkListener.setBackgroundColor(bgColor);
        } else if (v.getId() == R.id.tvTitleOne) {//1级标题
            // Headings send their level, 1 to 6; body text sends 0.
            onMarkListener.setFontSize(1);
        } else if (v.getId() == R.id.tvTitleTwo) {//2级标题
            onMarkListener.setFontSize(2);
        } else if (v.getId() == R.id.tvTitleThree) {//3级标题
            onMarkListener.setFontSize(3);
        } else if (v.getId() == R.id.tvTitleFour) {//4级标题
            onMarkListener.setFontSize(4);
        } else if (v.getId() == R.id.tvTitleFive) {//5级标题
            onMarkListener.setFontSize(5);
        } else if (v.getId() == R.id.tvTitleSix) {//6级标题
            onMarkListener.setFontSize(6);
        } else if (v.getId() == R.id.tvTitleBody) {//正文
            onMarkListener.setFontSize(0);//默认：0
        } else if (v.getTag() != null) {//颜色值
            String tag = v.getTag().toString();
            // The tag is lowercased before the prefix is removed, so the value sent is lowercase;
            // e.g. "color:#FF7800" sends "#ff7800".
            if (!TextUtils.isEmpty(tag) && tag.trim().toLowerCase().indexOf("color:") > -1) {
                tag = tag.trim().toLowerCase().replace("color:", "");
                // The #FAFAFA swatch, which setStyleColor selects for unmatched colors, sends no
                // color.
                if (!TextUtils.isEmpty(tag) && !tag.toUpperCase().equals("#FAFAFA")) {
                    // The #FCFCFC swatch sends pure white, mirroring the #FFFFFF to #FCFCFC
                    // mapping in setStyleColor.
                    if (tag.toUpperCase().equals("#FCFCFC")) {
                        tag = "#ffffff";
                    }
                    onMarkListener.setFontColor(tag);
                }
            }
        }
    }
}

/*
 * Shows a row of paragraph-format buttons: alignment, indent, outdent, ordered, unordered and task
 * lists, block quote, and line. Taps are forwarded to an OnMarkListener as format commands, and
 * the tapped button is briefly disabled. The toolbar does not recolor any icon on a tap.
 * Highlighting comes only from setStyles. It resets every icon to black with left alignment
 * yellow, clears the list flags, and then lets each style tint its own icon yellow. The three list
 * flags build up across the styles of one call, so the list icon is chosen from all list styles
 * seen so far.
 */
package cn.com.jalranix.list.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import cn.com.norsavio.editorlib.web.mark.bean.StyleBean;
import cn.com.norsavio.editorlib.web.mark.callback.OnMarkListener;
import cn.com.jalranix.list.R;

import java.util.List;

public class ParagraphToolbarView extends LinearLayout implements View.OnClickListener{
    /**
     * Root view inflated from paragraph_view. Every button and icon field below is looked up
     * through it.
     */
    private View view;
    /**
     * Icons whose tint shows the current state: yellow for active, black for inactive.
     */
    private ImageView ivToolLeft, ivToolCenter, ivToolRight, ivToolIndent
            , ivToolOutdent, ivToolOrderedList, ivToolUnorderedList
            , ivToolBlockQuote, ivToolTaskList, ivToolLine;
    /**
     * Clickable containers around each icon. They receive the clicks, and their ids select the
     * command in onClick.
     */
    private RelativeLayout rlToolLeft, rlToolCenter, rlToolRight, rlToolIndent
            , rlToolOutdent, rlToolOrderedList, rlToolUnorderedList
            , rlToolBlockQuote, rlToolTaskList, rlToolLine;


    /**
     * Style names that setStyle compares after lowercasing the incoming name, so "Align" and
     * "ALIGN" both match.
     */
    private static final String TAG_ALIGN = "align";
    private static final String TAG_INDENT = "indent";
    private static final String TAG_ORDEREDLIST = "orderedlist";
    private static final String TAG_BULLETLIST = "bulletlist";
    private static final String TAG_LISTITEM = "listitem";
    private static final String TAG_BLOCKQUOTE = "blockquote";

    /**
     * Alignment values sent to the listener on a tap. Incoming align styles are lowercased and
     * compared against them.
     */
    private static final String JUSTIFY_LEFT = "left";
    private static final String JUSTIFY_CENTER = "center";
    private static final String JUSTIFY_RIGHT = "right";

    /**
     * List state gathered while one setStyles call runs. setlistStatus reads all three flags to
     * choose the single list icon to highlight.
     */
    private boolean isOrderedlist = false;
    private boolean isBulletlist = false;
    private boolean isBulletlistTask = false;
    /**
     * Bound to the looper of the thread that constructs the view, so the delayed re-enable in
     * setEnabled runs on that thread.
     */
    private Handler handler = new Handler();

    /**
     * With no listener set, onClick returns at once, so taps are ignored and buttons are not
     * disabled.
     */
    public void setOnMarkListener(OnMarkListener onMarkListener) {
        this.onMarkListener = onMarkListener;
    }

    private OnMarkListener onMarkListener;
    public ParagraphToolbarView(Context context) {
        this(context, null);
    }

    public ParagraphToolbarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflated without a parent, so the match-parent params are set explicitly before it is
        // added as this layout's child.
        this.view = LayoutInflater.from(context).inflate(R.layout.paragraph_view, null);
        this.view.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        // initViews must run before setListener, which calls methods on the fields that initViews
        // fills.
        initViews();
        setListener();
        this.addView(view);
    }

    private void initViews(){
        rlToolLeft = view.findViewById(R.id.rlToolLeft);
        ivToolLeft = view.findViewById(R.id.ivToolLeft);
        rlToolCenter = view.findViewById(R.id.rlToolCenter);
        ivToolCenter = view.findViewById(R.id.ivToolCenter);
        rlToolRight = view.findViewById(R.id.rlToolRight);
        ivToolRight = view.findViewById(R.id.ivToolRight);
        rlToolIndent = view.findViewById(R.id.rlToolIndent);
        ivToolIndent = view.findViewById(R.id.ivToolIndent);
        rlToolOutdent = view.findViewById(R.id.rlToolOutdent);
        ivToolOutdent = view.findViewById(R.id.ivToolOutdent);
        rlToolOrderedList = view.findViewById(R.id.rlToolOrderedList);
        ivToolOrderedList = view.findViewById(R.id.ivToolOrderedList);
        rlToolUnorderedList = view.findViewById(R.id.rlToolUnorderedList);
        ivToolUnorderedList = view.findViewById(R.id.ivToolUnorderedList);
        rlToolBlockQuote = view.findViewById(R.id.rlToolBlockQuote);
        ivToolBlockQuote = view.findViewById(R.id.ivToolBlockQuote);
        rlToolTaskList = view.findViewById(R.id.rlToolTaskList);
        ivToolTaskList = view.findViewById(R.id.ivToolTaskList);
        rlToolLine = view.findViewById(R.id.rlToolLine);
        ivToolLine = view.findViewById(R.id.ivToolLine);
        // Applies the default tints only after all icons are found, because the tinting calls need
        // every icon field set.
        initToolbarView();
    }

    private void setListener(){
        rlToolLeft.setOnClickListener(this);
        rlToolCenter.setOnClickListener(this);
        rlToolRight.setOnClickListener(this);
        rlToolIndent.setOnClickListener(this);
        rlToolOutdent.setOnClickListener(this);
        rlToolOrderedList.setOnClickListener(this);
        rlToolUnorderedList.setOnClickListener(this);
        rlToolBlockQuote.setOnClickListener(this);
        rlToolTaskList.setOnClickListener(this);
        rlToolLine.setOnClickListener(this);
    }

    /**
     * Default state is left alignment yellow and all other icons black. setStyles reuses this as
     * its reset before applying styles.
     */
    private void initToolbarView(){
        ivToolLeft.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.themeYellow)));
        ivToolCenter.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.themeBlack)));
        ivToolRight.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.themeBlack)));
        ivToolIndent.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.themeBlack)));
        ivToolOutdent.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.themeBlack)));
        ivToolOrderedList.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.themeBlack)));
        ivToolUnorderedList.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.themeBlack)));
        ivToolBlockQuote.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.themeBlack)));
        ivToolTaskList.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.themeBlack)));
        ivToolLine.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.themeBlack)));
    }

    /**
     * Clears the list flags so list state from an earlier setStyles call does not carry into the
     * next one.
     */
    private void initToolbarValue(){
        isOrderedlist = false;
        isBulletlist = false;
        isBulletlistTask = false;
    }

    /**
     * A null or empty list returns at once and keeps the previous highlighting. Otherwise
     * highlighting is rebuilt from scratch and null entries are skipped. Example: [align=center,
     * orderedlist] ends with center and ordered list yellow and left black.
     */
    public void setStyles(List<StyleBean> styles) {
        if (styles!=null&&styles.size()>0){
            initToolbarView();
            initToolbarValue();
            int len = styles.size();
            for (int i = 0; i < len; i++) {
                StyleBean style = styles.get(i);
                if (style!=null){
                    setStyle(style);
                }
            }
        }
    }

    /**
     * Empty or unmatched names change nothing, and no name here highlights the outdent or line
     * icons. Only align uses its value to pick an icon; listitem reads its value just to set the
     * task flag.
     */
    private void setStyle(StyleBean style){
        if (!TextUtils.isEmpty(style.getName())){
            if (style.getName().toLowerCase().equals(TAG_ALIGN)){//居中、左右
                if (!TextUtils.isEmpty(style.getValue())){
                    setStyleValue(style.getValue());
                }
            }else if (style.getName().toLowerCase().equals(TAG_INDENT)){//添加缩进
                ivToolIndent.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.themeYellow)));
            }else if (style.getName().toLowerCase().equals(TAG_ORDEREDLIST)){//有序列表
                isOrderedlist = true;
                setlistStatus();
            }else if (style.getName().toLowerCase().equals(TAG_BULLETLIST)){//无序列表
                isBulletlist = true;
                setlistStatus();
            }else if (style.getName().toLowerCase().equals(TAG_LISTITEM)){//任务列表
                // The value is trimmed and uppercased, so " task " counts. Any other value leaves
                // the flag unchanged, but the list icon is still recomputed.
                if (!TextUtils.isEmpty(style.getValue())&&style.getValue().trim().toUpperCase().equals("TASK")){
                    isBulletlistTask = true;
                }
                setlistStatus();
            }else if (style.getName().toLowerCase().equals(TAG_BLOCKQUOTE)){//引用
                ivToolBlockQuote.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.themeYellow)));
            }
        }
    }

    /**
     * All three list icons are recomputed on every call, so the order of list styles within one
     * call does not matter. Both [listitem=TASK, bulletlist] and [bulletlist, listitem=TASK] end
     * with only the task icon yellow.
     */
    private void setlistStatus(){
        ivToolUnorderedList.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.themeBlack)));
        ivToolTaskList.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.themeBlack)));
        ivToolOrderedList.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.themeBlack)));
        ImageView imageView;
        // A task item alone highlights nothing; it needs an ordered or bullet list flag as well.
        // Priority is task, then ordered, then unordered.
        if (isBulletlist||isOrderedlist){
            if (isBulletlistTask){
                imageView = ivToolTaskList;
            }else {
                if (isOrderedlist){
                    imageView = ivToolOrderedList;
                }else {
                    imageView = ivToolUnorderedList;
                }
            }
            imageView.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.themeYellow)));
        }
    }

    /**
     * Only center and right change the icons: each turns left black and its own icon yellow.
     * "left" or any other value keeps the reset default, with left yellow. Example: "Right"
     * lowercases to "right", so left goes black and right goes yellow.
     */
    private void setStyleValue(String value){
        boolean bl = false;
        ImageView imageView = null;
        if (value.toLowerCase().equals(JUSTIFY_CENTER)){//居中
            bl = true;
            imageView = ivToolCenter;
        }else if (value.toLowerCase().equals(JUSTIFY_RIGHT)){//居右
            bl = true;
            imageView = ivToolRight;
        }

        if (bl){
            ivToolLeft.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.themeBlack)));
        }

        if (imageView!=null){
            imageView.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.themeYellow)));
        }
    }


    /**
     * Dispatches by the clicked container's id. An id not listed here still gets the short disable
     * but sends no command.
     */
    @Override
    public void onClick(View v) {
        if (onMarkListener==null){
            return;
        }
        // Disabled before the command is sent, so a second tap on the same button within 350 ms is
        // not delivered.
        setEnabled(v);
        if (v.getId()==R.id.rlToolLeft){
            onMarkListener.setJustify(JUSTIFY_LEFT);
        }else if (v.getId()==R.id.rlToolCenter){
            onMarkListener.setJustify(JUSTIFY_CENTER);
        }else if (v.getId()==R.id.rlToolRight){
            onMarkListener.setJustify(JUSTIFY_RIGHT);
        }else if (v.getId()==R.id.rlToolIndent){
            onMarkListener.setIndent();
        }else if (v.getId()==R.id.rlToolOutdent){
            onMarkListener.setOutdent();
        }else if (v.getId()==R.id.rlToolOrderedList){
            onMarkListener.setOrderedList();
        }else if (v.getId()==R.id.rlToolUnorderedList){
            onMarkListener.setUnorderedList();
        }else if (v.getId()==R.id.rlToolBlockQuote){
            onMarkListener.setBlockQuote();
        }else if (v.getId()==R.id.rlToolTaskList){
            onMarkListener.setTaskList();
        }else if (v.getId()==R.id.rlToolLine){
            onMarkListener.setLine();
        }
    }

    /**
     * An overload taking a View, separate from View.setEnabled(boolean). It disables the given
     * view now and re-enables it 350 ms later through handler. A null view is ignored.
     */
    private void setEnabled(View view){
        if (view!=null){
            view.setEnabled(false);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.setEnabled(true);
                }
            }, 350);
        }
    }
}

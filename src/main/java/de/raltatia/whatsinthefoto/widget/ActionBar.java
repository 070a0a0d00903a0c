/*
 * Title bar widget that inflates a caller-chosen layout to fill itself and inserts a back
 * ImageView into that layout's root, which must be a ViewGroup. Title, level, coins and imprint
 * views are looked up by id and changed only when present, so layouts may contain any subset of
 * them. setOnClickListener is redirected to the clickable leaf views inside the bar, and
 * addSettingsButton adds a button that opens settings.
 */
package de.raltatia.whatsinthefoto.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.raltatia.whatsinthefoto.R;
import de.raltatia.whatsinthefoto.activity.Imprint;
import de.raltatia.whatsinthefoto.activity.Settings;
import de.raltatia.whatsinthefoto.activity.core.WhatsInTheFotoActivity;
import de.raltatia.whatsinthefoto.adapter.SoundAdapter;

public class ActionBar extends FrameLayout {

    protected final String tag = getClass().getSimpleName();


    private View vActionBar;
    private ImageView ivHome;

    /**
     * Code path: the back button starts visible and no padding is applied to the frame.
     */
    public ActionBar(Context context, int actionBarLayoutId) {
        super(context);
        setPadding(0, 0, 0, 0);
        init(context, actionBarLayoutId);
    }

    /**
     * The actionBarLayout attribute must be given, as -1 is passed on unchanged and there is no
     * fallback layout.
     */
    public ActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ActionBar);
        init(context, a.getResourceId(R.styleable.ActionBar_actionBarLayout, -1));
        // backEnabled is applied only when set in XML; otherwise the back button stays visible.
        if (a.hasValue(R.styleable.ActionBar_backEnabled)) {
            setBackEnabled(a.getBoolean(R.styleable.ActionBar_backEnabled, false));
        }
        a.recycle();
    }

    public void setOnBackClickListener(OnClickListener l) {
        ivHome.setOnClickListener(l);
    }

    private void init(Context context, int actionBarLayoutId) {
        Resources res = context.getResources();

        int m = res.getDimensionPixelOffset(R.dimen.gapSmall);

        LayoutParams paramsAb = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
        );
        paramsAb.gravity = Gravity.FILL_HORIZONTAL;

        // Inflated without a parent, then added with MATCH_PARENT in both directions so it fills
        // the frame.
        vActionBar = inflate(context, actionBarLayoutId, null);
        addView(vActionBar, paramsAb);

        ivHome = new ImageView(context);
        ivHome.setPadding(m, m, m, m);
        ivHome.setAdjustViewBounds(true);
        ivHome.setImageResource(R.drawable.ic_back);
        ivHome.setBackgroundResource(R.drawable.sel_bg_actionitem);
        ivHome.setId(R.id.abHome);
        ivHome.setClickable(true);

        // Clears any title text the inflated layout carries until setTitle is called.
        setTitle(null);

        // RelativeLayout parameters only take effect when the inflated root is a RelativeLayout;
        // the back icon is vertically centred at the left edge.
        RelativeLayout.LayoutParams paramsAbUp = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.MATCH_PARENT
        );
        paramsAbUp.addRule(RelativeLayout.CENTER_VERTICAL);
        paramsAbUp.leftMargin = 0;

        ((ViewGroup) vActionBar).addView(ivHome, paramsAbUp);

        // Searches the whole hierarchy, so an imprint view anywhere in the inflated layout is
        // found.
        View ivImprint = findViewById(R.id.ivImprint);

        if (ivImprint != null) {
            ivImprint.setBackgroundResource(R.drawable.sel_bg_actionitem);
            ivImprint.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View v) {
                    Context context = getContext();

                    // Outside a WhatsInTheFotoActivity the imprint tap does nothing.
                    if (context instanceof WhatsInTheFotoActivity) {
                        ((WhatsInTheFotoActivity) context).openActivity(Imprint.class);
                    }

                }
            });
        }
    }

    /**
     * ViewGroups never get the listener themselves; only clickable leaves do. The back icon is
     * clickable, so this replaces a listener set by setOnBackClickListener unless that is called
     * afterwards.
     */
    private void setRecursiveOnClickListener(View v, OnClickListener l) {
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            int nChilds = vg.getChildCount();
            for (int i = 0; i < nChilds; i++) {
                setRecursiveOnClickListener(vg.getChildAt(i), l);
            }
        } else {
            if (v.isClickable()) {
                v.setOnClickListener(l);
            }
        }
    }

    public void addSettingsButton() {
        int m = getResources().getDimensionPixelOffset(R.dimen.gapMedium);

        ImageButton btnSettings = new ImageButton(getContext());
        RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.MATCH_PARENT
        );
        layout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        btnSettings.setLayoutParams(layout);
        btnSettings.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        btnSettings.setImageResource(R.drawable.ic_settings);
        btnSettings.setAdjustViewBounds(true);
        btnSettings.setPadding(m, m, m, m);
        btnSettings.setBackgroundResource(R.drawable.sel_bg_actionitem);
        // Assumes the hosting context is a WhatsInTheFotoActivity, as the cast is unchecked.
        btnSettings.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                SoundAdapter.getInstance(getContext()).click();
                ((WhatsInTheFotoActivity) getContext()).openActivity(Settings.class);
            }
        });

        ((ViewGroup) vActionBar).addView(btnSettings);


    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        setRecursiveOnClickListener(this, l);
    }

    public void setTitle(String title) {
        View vTitle = findViewById(R.id.tvActionBarTitle);
        if (vTitle != null) {
            ((TextView) vTitle).setText(title);
        }
    }

    public void setLevel(int lvl) {
        View vLevel = findViewById(R.id.tvLevel);
        if (vLevel != null) {
            ((TextView) vLevel).setText(String.valueOf(lvl));
        }
    }

    public void setLevelLabel(String text) {
        View vLevel = findViewById(R.id.tvLevel);
        if (vLevel != null) {
            // Drops the level view's background so the text stands alone.
            vLevel.setBackgroundDrawable(null);
            ((TextView) vLevel).setText(text);
        }
    }

    public void setLevelLabelColor(int color) {
        View vLevel = findViewById(R.id.tvLevel);
        if (vLevel != null) {
            ((TextView) vLevel).setTextColor(color);
        }
    }

    public void setCoins(int coins) {
        View vCoins = findViewById(R.id.tvCoins);
        if (vCoins != null) {
            ((TextView) vCoins).setText(String.valueOf(coins));
        }
    }

    public void setBackEnabled(boolean enable) {
        // GONE rather than INVISIBLE, so the hidden back icon takes no space.
        ivHome.setVisibility(enable ? View.VISIBLE : View.GONE);
    }
}

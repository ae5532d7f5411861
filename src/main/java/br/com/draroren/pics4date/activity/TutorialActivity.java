/*
 * Runs a tap-through tutorial in which a MaskView spot and a text balloon point at one control at
 * a time. The starting intent's extras pick the mode and the spots. A single extra means menu mode
 * with one spot, and more than one means marks mode with three spots in a fixed order. In menu
 * mode the first released tap finishes the activity; in marks mode each tap moves to the next
 * spot, and the tap after the last spot finishes.
 */
package br.com.draroren.pics4date.activity;

import android.app.Activity;
import android.graphics.Point;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.draroren.pics4date.R;
import br.com.draroren.pics4date.util.Util;
import br.com.draroren.pics4date.view.MaskView;

public class TutorialActivity extends Activity {

    public static final String THUMB_UP = "thumbUp";
    public static final String MENU = "menu";
    public static final String BALLON = "ballon";
    public static final String THUMB_DOWN = "thumbDown";

    private TextView mControlDesc;
    private MaskView mMaskView;
    private Point mSpotPoint;

    /**
     * Each spot is an int array read as x, y and a third value passed as setSpotPosition's second
     * argument; in menu mode only slot 0 is filled.
     */
    private final int[][] mSpots = new int[3][];
    private int index = 0;

    /**
     * <code>false</code> for menu type <code>true</code> for marks type
     */
    private boolean mTutorialType;

    /**
     * <code>false</code> for menu type
     */
    private static final boolean TUTORIAL_TYPE_MENU = false;
    /**
     * <code>true</code> for marks type
     */
    private static final boolean TUTORIAL_TYPE_MARKS = true;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        mMaskView = (MaskView) findViewById(R.id.spot);
        mControlDesc = (TextView) findViewById(R.id.control_description);

        Bundle bndl = getIntent().getExtras();
        // The extras must be present; the mode is chosen by count alone, so any second extra
        // selects marks mode, and then all three keys must hold arrays of at least three ints.
        mTutorialType = bndl.size() > 1;

        if (mTutorialType == TUTORIAL_TYPE_MENU) {
            mSpots[0] = (int[]) bndl.get(MENU);
        } else {
            mSpots[0] = (int[]) bndl.get(THUMB_UP);
            mSpots[1] = (int[]) bndl.get(BALLON);
            mSpots[2] = (int[]) bndl.get(THUMB_DOWN);
        }
        // The first spot needs no invalidate because the view has not been drawn yet.
        mSpotPoint = new Point(mSpots[index][0], mSpots[index][1]);
        mMaskView.setSpotPosition(mSpotPoint, mSpots[index][2]);

        setTutorialMessage(index);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // Only the release of a touch acts, so one tap moves the tutorial forward exactly once.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (mTutorialType == TUTORIAL_TYPE_MARKS) {
                moveSpot();
            } else {
                finish();
            }
        }
        return super.onTouchEvent(event);
    }

    private void moveSpot() {
        // Post-increment compares the old index: from 0 and 1 it moves to spots 1 and 2, and at 2
        // the index becomes 3 and the activity finishes.
        if (index++ < 2) {
            // The same Point is updated in place and passed again, then invalidate makes the mask
            // redraw at the new spot.
            mSpotPoint.x = mSpots[index][0];
            mSpotPoint.y = mSpots[index][1];
            mMaskView.setSpotPosition(mSpotPoint, mSpots[index][2]);
            mMaskView.invalidate();
            setTutorialMessage(index);
        } else {
            finish();
        }
    }

    private void setTutorialMessage(final int index) {
        switch (index) {
            case 0:
                if (mTutorialType == TUTORIAL_TYPE_MARKS) {
                    mControlDesc.setText(R.string.tutorial_thumb_up);
                    mControlDesc.setBackgroundResource(R.drawable.tut_balao_dir);
                } else {
                    mControlDesc.setText(R.string.tutorial_menu);
                    // Menu mode places the balloon across the full width at the top with a 50 dp
                    // margin converted to pixels; marks mode keeps the layout's own placement.
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

                    params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    params.topMargin = Util.fromDpToPx(getApplicationContext(), 50);
                    mControlDesc.setLayoutParams(params);
                    mControlDesc.setBackgroundResource(R.drawable.tut_balao_topo);
                }
                break;
            // Cases 1 and 2 are reached only in marks mode, through moveSpot.
            case 1:
                mControlDesc.setText(R.string.tutorial_ballom);
                mControlDesc.setBackgroundResource(R.drawable.tut_balao_meio);
                break;
            case 2:
                mControlDesc.setText(R.string.tutorial_thumb_down);
                mControlDesc.setBackgroundResource(R.drawable.tut_balao_esq);
                break;
        }
    }
}

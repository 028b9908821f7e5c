/*
 * Shows the robots found by a scan in a list, runs them through a validation pass and hands the
 * chosen robot to a Listener. setData passes the list to validateRobots. There, MU, IOTPWS and
 * IOT_WITH_MU entries go straight into the ID-deduplicated mFinalData, and every other robot runs
 * robot.validate. Each validate callback either adds the robot to mFinalData or parks it in
 * mUnknownData, then calls finishValidation. finishValidation prunes stale entries, makes
 * mFinalData the adapter's list and reports the count to the DataValidationCompletedListener. Taps
 * and delayed auto-selects both end in selectRobot, which picks the path by robot type and tells
 * the Listener whether to start connecting.
 */
package com.cymeria.mydolphin.views;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cymeria.mydolphin.R;
import com.cymeria.mydolphin.activities.MainActivity;
import com.cymeria.mydolphin.adapters.RobotsFoundListAdapter;
import com.cymeria.mydolphin.data.DolphinDataManager;
import com.cymeria.mydolphin.data.FeaturesValidation;
import com.cymeria.mydolphin.data.GlobalData;
import com.cymeria.mydolphin.data.NetworkManager;
import com.cymeria.mydolphin.data.Robot;
import com.cymeria.mydolphin.model.FeaturesValidationManager;
import com.cymeria.mydolphin.util.Analytics;
import com.cymeria.mydolphin.util.LogUtil;
import com.cymeria.mydolphin.util.Utils;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class ViewRobotsFound {
    private View mView;
    private TextView mFoundRobotsTitle;
    private ListView mListView;
    private Listener mListener;
    private Context mContext;
    private RobotsFoundListAdapter mRobotsFoundListAdapter;
    /**
     * Keeps the first-connection retry dialog to one instance while several callbacks hit that
     * case; pressing Retry resets it.
     */
    private boolean mShowingPopup = false;
    /**
     * The list the adapter shows. setData may store the caller's list itself, and finishValidation
     * points this at mFinalData, so after a pass both fields name the same list.
     */
    private ArrayList<Robot> mData = new ArrayList<>();
    /**
     * Robots that failed the display check in the current pass; cleared at the start of each
     * validateRobots call.
     */
    private ArrayList<Robot> mUnknownData = new ArrayList<>();
    /**
     * Robots kept across passes, at most one per ID (see checkForDuplicates).
     */
    private ArrayList<Robot> mFinalData = new ArrayList<>();
    /**
     * At the start of a pass, the mFinalData robots not yet in mValidatedRobots, keyed by ID. Any
     * that checkForDuplicates does not meet again are removed by finishValidation(true). Example:
     * mFinalData holds A and B and the new scan is just A of type MU. The map starts as {A, B},
     * checkForDuplicates(A) drops A, and finishValidation removes B from the list.
     */
    private HashMap<String, Robot> mTempData = new HashMap<>();
    /**
     * IDs entered by the current pass; emptied by every finishValidation(true).
     */
    private HashMap<String, Robot> mValidatedRobots = new HashMap<>();
    private int mFinishedValidatingNum;
    /**
     * Set false while the first-connection error dialog is pending, so validation callbacks don't
     * finish the pass; set true by a callback without a saved Parse object for any robot not
     * needing that dialog.
     */
    private boolean mAllowFinishValidation = true;
    private NetworkManager networkManager;
    private boolean isRobotCounterUpdated = false;
    /**
     * Lets type -1 robots pass the display check in validateRobots; nothing here sets it back to
     * false.
     */
    protected boolean displayNotValid = false;
    /**
     * Passed to the adapter at construction; this class never fills it.
     */
    private HashMap<String, Robot> robotMap = new HashMap<>();

    /**
     * Item count of the adapter, which the constructor always creates, so the 0 branch only
     * matters before then.
     */
    public int getListViewSize(){
        if(mRobotsFoundListAdapter != null){
            return mRobotsFoundListAdapter.getCount();
        }
        else {
            return 0;
        }
    }
    public int getActualListSize(){
        if(mListView != null){
            return mListView.getCount();
        }
        else {
            return 0;
        }
    }

    /**
     * MU serial of the first robot parked as unknown in the last pass, or an empty string when
     * none was.
     */
    public String getRobotMUSerial() {
        if (!mUnknownData.isEmpty())
            return mUnknownData.get(0).getMUSerial();
        else return "";
    }

    public void canDisplayNotValidatedApps(){
        displayNotValid = true;
    }

    public void selectRobot(int position, boolean autoSelect, Robot connectionRobot) {
        Robot robot;
        // A robot passed in wins over the adapter lookup, because auto-select and the
        // weak-connection dialog run later, when the adapter's rows may have been rebuilt.
        if(connectionRobot == null) {
            robot = (Robot) mRobotsFoundListAdapter.getItem(position);
        }
        else {
            robot = connectionRobot;
        }
        // MYPWS robots clear their last Parse object, become the current robot and are reported
        // without connecting; they skip the Parse fetches below.
        if(robot.getType() == Robot.TYPE_MYPWS){
            robot.cleanLastParseObject();
            FeaturesValidationManager.getInstance().setRobot(robot);
            if(mListener != null) {
                mListener.onItemClicked(position, robot, false);
            }
            return;
        }

        // On auto-select, non-MU robots get the saved Parse object and model restored before they
        // become the current robot.
        if(autoSelect && robot.getType() != Robot.TYPE_MU)
        {
            //parse support
            robot.setParseObject(FeaturesValidationManager.getInstance().getSavedParseObject());
            robot.setModel(FeaturesValidationManager.getInstance().getSavedModelObject());
            FeaturesValidationManager.getInstance().setRobot(robot);
        }

        NetworkManager.fetchCycleTimesFromParse(robot.getPartName());
        NetworkManager.fetchExcludeCleaningModeFromParse(robot.getPartName());

        boolean doConnect = true;
        // Only TYPE_MU keeps doConnect true. In MyDolphin mode it also turns on pro mode, updates
        // the saved robot in Parse and stores its serial locally when the stored one is missing or
        // differs.
        if(robot.getType() == Robot.TYPE_MU) {
            FeaturesValidationManager.getInstance().setRobot(robot);
            if(DolphinDataManager.getInstance().isMyDolphine()) {
                DolphinDataManager.getInstance().setProMode(true);
                //parse support
                FeaturesValidationManager.getInstance().updateSavedRobotInParse(robot.getMUSerial(),mContext);
                if (Utils.getSavedMU(mContext) == null || !Utils.getSavedMU(mContext).equals(robot.getMUSerial())) {
                    Utils.saveMU(robot.getMUSerial(), mContext);
                }
            }
        }
        else {
            // TYPE_ROBOT is registered and saved, and type -1 is registered only outside MyDolphin
            // mode; other types are not registered. Every non-MU robot is reported with
            // startConnect false.
            if (robot.getType() == Robot.TYPE_ROBOT){
                FeaturesValidationManager.getInstance().setRobot(robot);
                robot.save();
            }
            else if (!DolphinDataManager.getInstance().isMyDolphine() && robot.getType() == -1){
                FeaturesValidationManager.getInstance().setRobot(robot);
            }
            doConnect = false;
        }
        if (doConnect) {
            if (mListener != null) {
                mListener.onItemClicked(position, robot, true);
            }
        } else {
            if (mListener != null) {
                mListener.onItemClicked(position, robot, false);
            }
        }
    }



    public interface Listener {
        void onItemClicked(int position, Robot robot, boolean startConnect);
    }

    public interface DataValidationCompletedListener {
        void onValidationDone(int number, boolean singleUnknownDevice);
        void onUpdateCount(int number);
    }

    public ViewRobotsFound(final Context context, View v) {
        mView = v;
        mFoundRobotsTitle = v.findViewById(R.id.found_robots_title);
        mListView = v.findViewById(R.id.list_view);
        mContext = context;
        networkManager = NetworkManager.getInstance(mContext);
        mRobotsFoundListAdapter = new RobotsFoundListAdapter(context,networkManager);
        mRobotsFoundListAdapter.setMap(robotMap);
        mListView.setAdapter(mRobotsFoundListAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {
                final Robot clickedRobot = (Robot) mRobotsFoundListAdapter.getItem(position);
                // IoT types skip the weak-connection check and are reported at once, never through
                // selectRobot.
                if ((clickedRobot.getType() == Robot.TYPE_IOTPWS)||(clickedRobot.getType() == Robot.TYPE_IOT_WITH_MU)) {
                    if (mListener != null) {
                        mListener.onItemClicked(position, clickedRobot, false);
                    }
                } else {
                    // A connection state of 0 shows a warning first, and selection runs only from
                    // the OK button, so dismissing the dialog any other way selects nothing.
                    if (clickedRobot.getmRobotConnectionState() == 0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        builder.setMessage(networkManager.translateString(mContext.getString(R.string.weak_connection_to_robot)));
                        builder.setPositiveButton(networkManager.translateString(mContext.getString(R.string.ok)), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                // the robot tapped, wherever a rescan has moved it since
                                selectRobot(position, false, clickedRobot);
                            }
                        });
                        builder.show();
                    } else {
                        // Any other state selects by position, reading the adapter row right now.
                        selectRobot(position, false, null);
                    }
                }
            }
        });
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Every scroll-state change (start, fling, stop) resets the shared Parse call
                // counter and broadcasts a local "scan_event" intent.
                MainActivity.parseCallCounter = 0;
                Intent scanning = new Intent("scan_event");
                LocalBroadcastManager.getInstance(context).sendBroadcast(scanning);

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

    }

    /**
     * mTempData and mValidatedRobots are left as they are; because mData may be the same list as
     * mFinalData, the adapter gets an empty list either way.
     */
    public void clear() {
        mData.clear();
        mFinalData.clear();
        mUnknownData.clear();
        mRobotsFoundListAdapter.setData(mData);
    }

    public void setData(ArrayList<Robot> robots, DataValidationCompletedListener dataValidationCompletedListener) {
        // A null argument empties the current list, which after a pass is mFinalData. A non-null
        // list is kept by reference, and without a validation listener it is neither validated nor
        // pushed to the adapter.
        if (robots == null) {
            mData.clear();
        } else {
            mData = robots;
        }
        if (dataValidationCompletedListener != null) {
            validateRobots(mData, dataValidationCompletedListener);
            updateText();
        }
    }

    public void addRobot(Robot robot) {
        // Linear scan by ID, so a duplicate is ignored; new robots reach the adapter directly,
        // without validation.
        for (Iterator<Robot> iter = mData.iterator(); iter.hasNext(); ) {
            Robot existingRobot = iter.next();
            if (existingRobot.getID().equals(robot.getID())) {
                return;
            }
        }
        mData.add(robot);
        mRobotsFoundListAdapter.setData(mData);
    }

    private void updateText() {
        mFoundRobotsTitle.setText(networkManager.translateString(mContext.getResources().getString(R.string.please_select_dolphin)));
    }



    public void setListener(Listener l) {
        mListener = l;
    }

    public Listener getListener() {
        return mListener;
    }

    private void validateRobots(final ArrayList<Robot> robots, final DataValidationCompletedListener listener) {
        // Read once per pass; whether it is null decides between the auto-select branch and the
        // first-connection error branch in every callback.
        final ParseObject savedParseObject = FeaturesValidationManager.getInstance().getSavedParseObject();
        FeaturesValidationManager.getInstance().getSavedModelObject();
        mFinishedValidatingNum = 0;
        mTempData = new HashMap<>();
        mUnknownData.clear();
        for(Robot fRobot:mFinalData) {
            if(!mValidatedRobots.containsKey(fRobot.getID()))
                mTempData.put(fRobot.getID(), fRobot);
        }
        for (int i = 0; i < robots.size(); i++) {
            final Robot robot = robots.get(i);
            final int currentPos = i;
            mValidatedRobots.put(robot.getID(), robot);
            // These types skip robot.validate and finish the pass at once, so the list refreshes
            // once per such robot.
            if ((robot.getType() == Robot.TYPE_MU) || (robot.getType() == Robot.TYPE_IOTPWS) || (robot.getType() == Robot.TYPE_IOT_WITH_MU)) {
                checkForDuplicates(robot, listener);
                finishValidation(true, listener);
                continue;
            }
            // currentPos is the robot's index in the incoming list, not necessarily its row in the
            // adapter, so the auto-select below passes the robot itself.
            robot.validate(mContext, new FeaturesValidation.RobotValidationListener() {
                @Override
                public void onValidationCompleted() {
                    // The direct adapter add here skips a robot whose MU serial matches one
                    // already in mFinalData; the later ID check against mFinalData is separate.
                    if(savedParseObject != null) {
                        boolean canDisplayRobot = true;
                        for (Robot r : mFinalData) {
                            if (r.getMUSerial().equals(robot.getMUSerial())) {
                                canDisplayRobot = false;
                            }
                        }

                        if (canDisplayRobot) mRobotsFoundListAdapter.add(robot);

                        LogUtil.d(ViewRobotsFound.class.getSimpleName() + " Found robot type: " + robot.getType());
                        LogUtil.d(ViewRobotsFound.class.getSimpleName() + " Found robot type: " + robot.getMUSerial());
                        if (robot.getType() == Robot.TYPE_MU) {
                            return;
                        }
                        // TYPE_ROBOT and type -1 robots whose MU serial matches the saved
                        // "CurrentMUSerial" are auto-selected 100 ms later on the shared handler.
                        if (robot.getType() == Robot.TYPE_ROBOT) {
                            if (robot.getMUSerial().equals(savedParseObject.getString("CurrentMUSerial"))) {
                                LogUtil.i(ViewRobotsFound.class.getSimpleName() + " Auto connect robot type: " + robot.getType());
                                LogUtil.i(ViewRobotsFound.class.getSimpleName() + "Auto connect robot type: " + robot.getMUSerial());
                                Analytics.autoConnectRobotEvent(this.getClass().getName(),robot.getMUSerial());
                                    GlobalData.getInstance().getHandler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            selectRobot(currentPos, true, robot);
                                        }
                                    }, 100);
                            }
                        } else if(robot.getType() == -1) {
                            if (robot.getMUSerial().equals(savedParseObject.getString("CurrentMUSerial"))) {
                                LogUtil.i(ViewRobotsFound.class.getSimpleName() + " Auto connect robot type: " + robot.getType());
                                LogUtil.i(ViewRobotsFound.class.getSimpleName() + "Auto connect robot type: " + robot.getMUSerial());
                                Analytics.autoConnectRobotEvent(this.getClass().getName(),robot.getMUSerial());
                                GlobalData.getInstance().getHandler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        selectRobot(currentPos, true, robot);
                                    }
                                }, 100);
                            }
                        }
                    }
                    else
                    {
                        // With no saved Parse object, a type -1 robot in MyDolphin mode blocks
                        // finishing and offers Retry, which reruns the whole pass with the same
                        // list and listener.
                        if((robot.getType() == -1)&&(DolphinDataManager.getInstance().isMyDolphine())) {
                            mAllowFinishValidation = false;
                            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                            builder.setTitle("Error");
                            builder.setMessage(NetworkManager.getInstance(mContext).translateString(mContext.getResources().getString(R.string.no_connection_firt_time)));
                            builder.setCancelable(true);
                            builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    mShowingPopup = false;
                                    validateRobots(robots, listener);
                                }
                            });
                            if (!mShowingPopup) {
                                mShowingPopup = true;
                                builder.show();
                            }
                        }
                        else {
                            mAllowFinishValidation = true;
                        }
                    }
                    // && binds tighter than ||, so this reads: (not hidden and not -1) or (not
                    // hidden and displayNotValid) or (outside MyDolphin and -1). Example: a type
                    // -1 robot in MyDolphin mode with displayNotValid false goes to mUnknownData.
                    if((robot.getType() != Robot.TYPE_HIDDEN) && (robot.getType() != -1)||
                            (robot.getType() != Robot.TYPE_HIDDEN) && displayNotValid ||
                            (!DolphinDataManager.getInstance().isMyDolphine()) && (robot.getType() == -1) ){
                        checkForDuplicates(robot,listener);
                    }
                    else {
                        mUnknownData.add(robot);
                    }
                    // Called per robot, so each completed callback can refresh the list and report
                    // the count.
                    finishValidation(mAllowFinishValidation, listener);
                }
            });
        }
    }

    /**
     * Matches by ID. A robot already present stays and is removed from mTempData so pruning keeps
     * it. Returns whether the robot was added; the count is reported on every call.
     */
    private boolean checkForDuplicates(Robot robot, DataValidationCompletedListener listener) {
        boolean canDisplayRobot = true;
        for (Robot r : mFinalData) {
            if (r.getID().equals(robot.getID())) {
                canDisplayRobot = false;
            }
        }
        if(canDisplayRobot) {
            mFinalData.add(robot);
        } else {
            mTempData.remove(robot.getID());
        }
        listener.onUpdateCount(mFinalData.size());
        return canDisplayRobot;
    }

    private void finishValidation(boolean complete, DataValidationCompletedListener listener) {
        // A false flag makes the call a no-op. After the first full run, mTempData is empty, so
        // later calls in the same pass prune nothing.
        if (complete) {
            for(String key : mTempData.keySet()) {
                mFinalData.remove(mTempData.get(key));
            }
            mTempData.clear();
            mValidatedRobots.clear();
            mData = mFinalData;
            mRobotsFoundListAdapter.setData(mData);
            // True only when nothing is listed and exactly one robot was parked as unknown, e.g. a
            // lone type -1 robot in MyDolphin mode.
            boolean singleUnknownDevice = ((mListView.getCount()==0)&&(mUnknownData.size()==1));
            listener.onValidationDone(mListView.getCount(), singleUnknownDevice);
        }
    }

    public void invalidateList() {
        mRobotsFoundListAdapter.notifyDataSetInvalidated();
    }
}

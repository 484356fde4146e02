/*
 * Lets the user switch two scheduler groups on or off together from a view pager, tracked as the
 * bit flags in mode. initPagerSettings first recomputes mode from the active site's schedulers,
 * then builds one pager section with one item per flag. Each item carries its flag value under
 * "mode", so onPagerItemClicked can tell which flag was clicked. That handler toggles the flag,
 * sets every matching scheduler's enabled state, stores each scheduler and, if anything changed,
 * sends the new mode and shows a progress dialog.
 */
package ch.feller.common.fragments;

import ch.feller.common.ApplicationDataService;
import ch.feller.common.CommonApplication;
import ch.feller.common.R;
import ch.feller.common.data.Scheduler;
import ch.feller.common.data.Site;
import ch.feller.common.fragments.dialog.OnPagerItemClickedListener;
import ch.feller.common.fragments.dialog.ProgressDialogFragment;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

public class SchedulerListViewFragment extends ListViewFragment implements OnPagerItemClickedListener{
    /**
     * Each flag takes its own bit, so mode can hold both: 1 is automation, 2 is presence
     * simulation, 3 is both.
     */
    public static final int MODE_AUTOMATION = 1 << 0;
    public static final int MODE_PRESENCE_SIMULATION = 1 << 1;


    /**
     * Bit mask of the groups shown as on; refreshSchedulerMode rebuilds it and onPagerItemClicked
     * toggles single bits.
     */
    private int mode;

    @Override
    public void initPagerSettings() {
        // Runs first so the "selected" values below reflect the stored schedulers, not a stale
        // mask.
        refreshSchedulerMode();

        JsonArray sections = new JsonArray();
        JsonObject section = new JsonObject();
        JsonArray items = new JsonArray();

        // Automation
        JsonObject schedulerModeItem = new JsonObject();
        schedulerModeItem.addProperty("title", getString(R.string.str_automation));
        schedulerModeItem.addProperty("symbol", "1755_Zeitschaltuhr_Zentral");
        schedulerModeItem.addProperty("selected", (mode & MODE_AUTOMATION) != 0);
        schedulerModeItem.addProperty("mode", MODE_AUTOMATION);
        items.add(schedulerModeItem);

        // Simulate presence
        schedulerModeItem = new JsonObject();
        schedulerModeItem.addProperty("title", getString(R.string.str_presence_simulation));
        schedulerModeItem.addProperty("symbol", "1652_Anwesenheitssimulation");
        schedulerModeItem.addProperty("selected", (mode & MODE_PRESENCE_SIMULATION) != 0);
        schedulerModeItem.addProperty("mode", MODE_PRESENCE_SIMULATION);
        items.add(schedulerModeItem);

        // all available/selected scheduler settings
        section.add("items", items);
        sections.add(section);
        pagerSettings.add("sections", sections);
        pagerSettings.addProperty("fillOnSelection", true);
    }

    /**
     * Notifies about the clicked item of the view pager.
     *
     * @param object the item which was clicked.
     */
    @Override
    public void onPagerItemClicked(int from, JsonObject object) {
        // Only one of these two can be true, because the two flag values differ.
        boolean modeChangedAutomation = object.get("mode").getAsInt() == MODE_AUTOMATION;
        boolean modeChangedPresenceSimulation = object.get("mode").getAsInt() == MODE_PRESENCE_SIMULATION;
        int selectedMode = 0;

        if (modeChangedAutomation) {
            mode ^= MODE_AUTOMATION;
            // The code sent for the automation flag is 0 when it was turned off and 1 when it was
            // turned on.
            selectedMode = (mode & MODE_AUTOMATION) == 0 ? 0 : 1;
        }

        if (modeChangedPresenceSimulation) {
            mode ^= MODE_PRESENCE_SIMULATION;
            // The code sent for presence simulation is 2 when turned off and 3 when turned on. For
            // example, mode 1 plus a presence click gives mode 3 and sends 3.
            selectedMode = (mode & MODE_PRESENCE_SIMULATION) == 0 ? 2 : 3;
        }

        if (ApplicationDataService.getInstance().getActiveSite() != null) {
            boolean schedulerListChanged = false;
            List<Scheduler> items = ApplicationDataService.getInstance().getAvailableSchedulers(ApplicationDataService.getInstance().getActiveSiteId());
            // Type 1 schedulers follow the automation bit and type 2 schedulers follow the
            // presence bit; other types are stored without change.
            for (Scheduler scheduler : items) {
                // schedulers of type 3 are not affected by the mode
                if (scheduler.getType() == 3) {
                    continue;
                }

                boolean changed = false;
                if (scheduler.getType() == 1) {
                    changed = modeChangedAutomation;
                    if (changed) {
                        scheduler.setEnabled((mode & MODE_AUTOMATION) != 0);
                    }
                } else if (scheduler.getType() == 2) {
                    changed = modeChangedPresenceSimulation;
                    if (changed) {
                        scheduler.setEnabled((mode & MODE_PRESENCE_SIMULATION) != 0);
                    }
                }

                // Every scheduler that reaches this line is stored, whether or not its state was
                // set above.
                ApplicationDataService.getInstance().updateScheduler(scheduler);
                // The flag stays false when the site has no scheduler of the clicked type; then
                // nothing is sent and no dialog appears, although mode was still toggled.
                schedulerListChanged |= changed;
            }
            setScenes();

            if (schedulerListChanged) {
                CommonApplication.getInstance().getSynchronizationManager().requestSchedulerMode(selectedMode);

                ProgressDialogFragment dialog = ProgressDialogFragment.newInstance(object.get("title").getAsString(), getString(R.string.str_msg_transmit_scheduler), null);
                // The dialog cannot be dismissed by the user.
                dialog.setCancelable(false);
                dialog.show(getFragmentManager(), "ProgressDialogFragment");
            }
        }
    }

    /**
     * Refreshes the enabled/disabled state of the scheduler modes.
     */
    private void refreshSchedulerMode() {
        Site activeSite = ApplicationDataService.getInstance().getActiveSite();
        // Start true so the &= below yields "all enabled". The contains flags keep a type with no
        // schedulers from counting as on.
        boolean schedulerModeEnabledAutomation = true;
        boolean schedulerModeEnabledPresenceSimulation = true;
        boolean containsSchedulerModeAutomation = false;
        boolean containsSchedulerModePresenceSimulation = false;

        if (activeSite != null) {
            // get all available scheduler items
            List<Scheduler> items = ApplicationDataService.getInstance().getAvailableSchedulers(activeSite.getId());
            for (Scheduler scheduler : items) {
                if (scheduler.getType() == 1) {
                    schedulerModeEnabledAutomation &= scheduler.isEnabled();
                    containsSchedulerModeAutomation = true;
                } else if (scheduler.getType() == 2) {
                    schedulerModeEnabledPresenceSimulation &= scheduler.isEnabled();
                    containsSchedulerModePresenceSimulation = true;
                }
            }
        }

        // set the mode flag
        mode = 0;
        // A bit is set only if at least one scheduler of that type exists and all of them are
        // enabled. For example, two type 1 schedulers with one disabled leave automation off. With
        // no active site, mode ends as 0.
        if (schedulerModeEnabledAutomation && containsSchedulerModeAutomation) {
            mode |= MODE_AUTOMATION;
        }

        if (schedulerModeEnabledPresenceSimulation && containsSchedulerModePresenceSimulation) {
            mode |= MODE_PRESENCE_SIMULATION;
        }
    }

    /**
     * Requests a refresh of the list view data.
     * @return true if the refresh request should be processed, false otherwise.
     */
    @Override
    public boolean refresh() {
        // request the current status of all schedulers
        CommonApplication.getInstance().getSynchronizationManager().requestGetAllSchedulers(ApplicationDataService.getInstance().getActiveSite());
        // Always asks for the refresh to be processed; the scheduler states arrive through the
        // synchronization request.
        return true;
    }
}

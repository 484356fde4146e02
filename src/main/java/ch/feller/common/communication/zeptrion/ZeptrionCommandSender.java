/*
 * Turns queued Action objects into form-encoded HTTP requests for zeptrion gateways and mirrors
 * successful results into the local data store. commandForAction maps an action's numeric command
 * to a parameter string: either a cmd<address>=<verb> control pair or a name, group, cat or icon
 * field for a channel description edit. sendActionsInQueue calls it for each action, picks the
 * gateway's control URL or the channel's description URL, merges actions bound for the same URL
 * into one body, and sends each request on its own thread. On a response, the main thread marks
 * the gateway reachable and updates, stores and broadcasts each affected channel.
 */
package ch.feller.common.communication.zeptrion;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import ch.feller.common.ApplicationDataService;
import ch.feller.common.CommonApplication;
import ch.feller.common.R;
import ch.feller.common.communication.RestClient;
import ch.feller.common.data.Action;
import ch.feller.common.data.Gateway;
import ch.feller.common.data.Room;
import ch.feller.common.data.Switch;
import ch.feller.common.utils.data.ContextUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ZeptrionCommandSender {

    private Context context;

    public ZeptrionCommandSender(Context context) {
        this.context = context;
    }

    /**
     * Substitutes characters instead of URL-encoding for gateways that need it: for example
     * "A<b>/c" becomes "A(b)|c". Every other character passes through unchanged.
     */
    public static String stringByReplacingInvalidCharacters(String input) {
        input = input.replace('<', '(');
        input = input.replace('>', ')');
        input = input.replace('/', '|');
        return input;
    }

    /**
     * Returns the request parameters for one action, or null when the command has no mapping. As a
     * side effect, codes 257, 258, 261 and 262 are written back to the action as 5, 6, 1 and 2, so
     * later getCommand calls see the mapped code. Example: 261 on a channel with address 3 becomes
     * 1, then verb "on", then "cmd3=on".
     */
    public static String commandForAction(Action action) {

        int command = action.getCommand();
        Switch channel = action.getActionObject();
        String commandString = null;
        String params = null;

        // Map movement and switching commands onto their zeptrion counterparts
        switch (command) {
            case 257:
                command = 5;
                action.setCommand(command);
                break;
            case 258:
                command = 6;
                action.setCommand(command);
                break;
            case 261:
                command = 1;
                action.setCommand(command);
                break;
            case 262:
                command = 2;
                action.setCommand(command);
                break;
            default:
                break;
        }

        // Control codes only set commandString, while codes 10000 to 10003 build params directly
        // and so skip the control formatting below. Code 4 and any unlisted code leave both null.
        switch (command) {
            case 0:
                commandString = "stop";
                break;
            case 1:
                commandString = "on";
                break;
            case 2:
                commandString = "off";
                break;
            case 3:
                commandString = "toggle";
                break;
            case 4:
                break;
            case 5:
                commandString = "dim_up";
                break;
            case 6:
                commandString = "dim_down";
                break;
            case 7:
                commandString = "dim";
                break;
            case 16:
                commandString = "recall_s1";
                break;
            case 17:
                commandString = "recall_s2";
                break;
            case 18:
                commandString = "recall_s3";
                break;
            case 19:
                commandString = "recall_s4";
                break;
            case 32:
                commandString = "store_s1";
                break;
            case 33:
                commandString = "store_s2";
                break;
            case 34:
                commandString = "store_s3";
                break;
            case 35:
                commandString = "store_s4";
                break;
            case 48:
                commandString = "delete_s1";
                break;
            case 49:
                commandString = "delete_s2";
                break;
            case 50:
                commandString = "delete_s3";
                break;
            case 51:
                commandString = "delete_s4";
                break;
            // Code 1000 picks the verb from the target value: any value above 0, such as 0.4,
            // gives "on", and 0 or less gives "off".
            case 1000:
                if (action.getTargetValue() > 0) {
                    commandString = "on";
                } else {
                    commandString = "off";
                }
                break;
            case 10000:
                // Depending on the gateway, the name is either character-substituted or UTF-8
                // URL-encoded, so "Living room" is sent as "Living+room". If UTF-8 encoding
                // throws, the raw parameter is used.
                if (channel.getGateway().needsInvalidCharactersWorkaround())
                    params = "name=" + stringByReplacingInvalidCharacters(action.getParameter());
                else
                    try {
                        params = "name=" + URLEncoder.encode(action.getParameter(), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        params = "name=" + action.getParameter();
                    }
                break;
            case 10001:
                if (channel.getGateway().needsInvalidCharactersWorkaround())
                    params = "group=" + stringByReplacingInvalidCharacters(action.getParameter());
                else
                    try {
                        params = "group=" + URLEncoder.encode(action.getParameter(), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        params = "group=" + action.getParameter();
                    }
                break;
            // Category and icon values are appended without any encoding.
            case 10002:
                params = "cat=" + action.getParameter();
                break;
            case 10003:
                params = "icon=" + action.getParameter();
                break;
        }

        // A negative command returns null without logging. A non-negative code with neither a verb
        // nor params logs an error and also returns null, so the caller drops that action.
        if (command > -1 && params == null) {
            if (commandString != null) {
                params = String.format("cmd%s=%s", channel.getAddress(), commandString);
            } else {
                Log.e(CommonApplication.LOG_TAG, String.format("Missing control command (command = %d)", command));
            }
        }

        return params;
    }

    /**
     * Builds and sends requests for every queued action, then empties the given list. An action
     * whose URL or params end up null gets no request and no later channel update. Each merged
     * request runs on a new thread, so requests to different URLs have no fixed order.
     */
    public void sendActionsInQueue(List<Action> queuedActions) {
        // Check actions for commands that can be aggregated
        ArrayList pendingRequests = new ArrayList();
        for (final Action action : queuedActions) {
            List<Action> aggregatedActions = null;

            Switch channel = action.getActionObject();
            Gateway gateway = channel.getGateway();

            String urlString = null;
            String params = null;

            int command = action.getCommand();

            // Map movement and switching commands onto their zeptrion counterparts
            switch (command) {
                case 257:
                    command = 5;
                    action.setCommand(command);
                    break;
                case 258:
                    command = 6;
                    action.setCommand(command);
                    break;
                case 261:
                    command = 1;
                    action.setCommand(command);
                    break;
                case 262:
                    command = 2;
                    action.setCommand(command);
                    break;
                default:
                    break;
            }

            // The command was already remapped above, so commandForAction's own mapping leaves it
            // unchanged and both switches see the same code.
            params = commandForAction(action);
            // Records the expected outcome on the action for the success handler to copy to the
            // channel. On and off set target 1 and 0, and toggle inverts the channel's current
            // target, so 0.7 gives 0. Dim up, dim down and stop set the direction. Description
            // edits target the per-channel description URL instead.
            switch (command) {
                case 0:
                    action.setUpDown(0);
                    break;
                case 1:
                    action.setTargetValue(1);
                    break;
                case 2:
                    action.setTargetValue(0);
                    break;
                case 3:
                    action.setTargetValue(channel.getTargetValue() > 0 ? 0 : 1);
                    break;
                case 5:
                    action.setUpDown(1);
                    break;
                case 6:
                    action.setUpDown(-1);
                    break;
                case 10000:
                    urlString = ZeptrionService.getChannelDescriptionsUrl(gateway.getUrl()) + "/ch" + channel.getAddress();
                    break;
                case 10001:
                    urlString = ZeptrionService.getChannelDescriptionsUrl(gateway.getUrl()) + "/ch" + channel.getAddress();
                    break;
                case 10002:
                    urlString = ZeptrionService.getChannelDescriptionsUrl(gateway.getUrl()) + "/ch" + channel.getAddress();
                    break;
                case 10003:
                    urlString = ZeptrionService.getChannelDescriptionsUrl(gateway.getUrl()) + "/ch" + channel.getAddress();
                    break;
            }

            channel.setCommand(command);
            // Every other non-negative command goes to the gateway's shared control URL, which is
            // what lets control commands for several channels of one gateway merge.
            if (command > -1 && urlString == null) {
                urlString = ZeptrionService.getChannelControlUrl(gateway.getUrl());
            }

            if (urlString != null && params != null) {
                // Try to find same urlString with postData in array
                HashMap pendingRequest = null;
                for (HashMap request : (ArrayList<HashMap>) pendingRequests) {
                    if (request.get("urlString").equals(urlString)) {
                        pendingRequest = request;
                        break;
                    }
                }

                // Merging joins bodies with &, so "cmd1=on" plus "cmd2=off" becomes
                // "cmd1=on&cmd2=off", and the action joins the same list. The old entry is removed
                // and a fresh one appended, which moves the merged request to the end.
                if (pendingRequest != null) {
                    params = String.format("%s&%s", pendingRequest.get("body"), params);
                    aggregatedActions = (List<Action>) pendingRequest.get("actions");
                    if (aggregatedActions == null) {
                        aggregatedActions = new ArrayList<Action>();
                        pendingRequest.put("actions", aggregatedActions);
                    }
                    aggregatedActions.add(action);
                    pendingRequests.remove(pendingRequest);
                } else {
                    aggregatedActions = new ArrayList<Action>();
                    aggregatedActions.add(action);
                }
                HashMap hash = new HashMap();
                hash.put("urlString", urlString);
                hash.put("body", params);
                hash.put("actions", aggregatedActions);
                pendingRequests.add(hash);
            }
        }

        // The gateway is taken from the first action, since every action in an entry shares a URL
        // built from a gateway URL.
        for (HashMap request : (ArrayList<HashMap>) pendingRequests) {
            final String urlString = (String) request.get("urlString");
            final String params = (String) request.get("body");
            final Gateway gateway = ((Action) ((List) request.get("actions")).get(0)).getActionObject().getGateway();

            final List actions = (List) request.get("actions");

            // Send each aggregated request on a background thread
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    String response = null;

                    Looper.prepare();
                    try {
                        // Blocks on the request with a timeout of 10000. On IOException the
                        // response stays null, and no local state changes.
                        response = RestClient.getResult(urlString, params, 10000, false);
                    } catch (IOException e) {
                        // An error is broadcast only when the request held a single description
                        // edit (command 10000 or above). Failed control commands and merged
                        // requests fail without a message.
                        if (actions.size() == 1) {
                            Action firstAction = (Action) actions.get(0);
                            if (firstAction.getCommand() >= 10000) {
                                String message = String.format(context.getString(R.string.str_msg_server_error), e.getLocalizedMessage());
                                ContextUtils.sendBroadcastForError(gateway.getTitle(), message, context);
                            }
                        }
                    }

                    if (response != null) {
                        // Dispatch to main thread
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // Any non-null response marks the gateway reachable. Its content
                                // is not inspected.
                                gateway.setReachable(1);
                                ApplicationDataService.getInstance().updateGateway(gateway);

                                for (final Action action : ((List<Action>) actions)) {
                                    Switch channel = action.getActionObject();

                                    int impactedType = channel.getType();
                                    int impactedCommand = action.getCommand();

                                    // Float.MAX_VALUE marks a value the action never set, so only
                                    // values set earlier, such as by the command switch in
                                    // sendActionsInQueue, overwrite the channel.
                                    if (action.getTargetValue() != Float.MAX_VALUE)
                                        channel.setTargetValue(action.getTargetValue());

                                    if (action.getTargetValue2() != Float.MAX_VALUE)
                                        channel.setTargetValue2(action.getTargetValue2());

                                    if (action.getUpDown() != Float.MAX_VALUE)
                                        channel.setUpDown(action.getUpDown());

                                    // Stop clears movement even when the action left upDown unset.
                                    if (impactedCommand == 0)
                                        channel.setUpDown(0);

                                    boolean needsReset = false;
                                    // For channel types 5 and 6, off and on are shown as downward
                                    // and upward movement, and needsReset returns that state to 0
                                    // after 300 ms.
                                    if ((impactedType == 5 || impactedType == 6) && impactedCommand == 2) {
                                        channel.setUpDown(-1);
                                        needsReset = true;
                                    } else if ((impactedType == 5 || impactedType == 6) && impactedCommand == 1) {
                                        channel.setUpDown(1);
                                        needsReset = true;
                                    }

                                    // Description edits are applied locally only after the gateway
                                    // answered. A group edit changes the room only if a room with
                                    // that title exists on the gateway's site. A category edit
                                    // needs a parameter that parses as an integer.
                                    switch (impactedCommand) {
                                        case 10000:
                                            channel.setTitle(action.getParameter());
                                            break;
                                        case 10001:
                                            String roomTitle = action.getParameter();
                                            Room room = ApplicationDataService.getInstance().getRoomWithTitle(roomTitle, gateway.getSite());
                                            if (room != null) {
                                                channel.setRoomId(room.getId());
                                            }
                                            break;
                                        case 10002:
                                            channel.setType(Integer.valueOf(action.getParameter()));
                                            break;
                                        case 10003:
                                            channel.setSymbol(action.getParameter());
                                            break;
                                    }

                                    // Stamps the time of this command for the switch, then stores
                                    // the channel and sends an onDataChanged local broadcast with
                                    // its id.
                                    CommonApplication.getInstance().getSynchronizationManager().setDateOfLastCommandForSwitch(channel.getId(), System.currentTimeMillis());
                                    ApplicationDataService.getInstance().updateSwitch(channel);
                                    ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged", "Switch", channel.getId(), context);


                                    // The reset runs on the main looper 300 ms later and changes
                                    // only local state. No request is sent to the gateway.
                                    if (needsReset) {
                                        final Switch resetChannel = channel;
                                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Post stopping command
                                                resetChannel.setUpDown(0);
                                                ApplicationDataService.getInstance().updateSwitch(resetChannel);
                                                ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged", "Switch", resetChannel.getId(), context);
                                            }
                                        }, 300);
                                    }
                                }
                            }
                        });
                    }
                }
            });
            thread.start();
        }

        // Clears the caller's list after all threads are started. Each thread holds its own action
        // list, so clearing does not affect requests in flight.
        queuedActions.clear();
    }
}

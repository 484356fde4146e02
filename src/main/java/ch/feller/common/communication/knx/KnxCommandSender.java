/*
 * Translates a user Action on a switch into one or more set-datapoint HTTP GET URLs and sends them
 * on a shared two-thread pool. executeCommand picks the URLs from the switch type and the command
 * code, records the expected values in the Action, and passes the URLs to executeUrl. executeUrl
 * counts the outstanding requests on the Action. Only when the last reply arrives are the Action's
 * values copied to the Switch, saved through ApplicationDataService and broadcast; each reply also
 * updates the switch's last-command time in the synchronization manager.
 */
package ch.feller.common.communication.knx;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;

import ch.feller.common.ApplicationDataService;
import ch.feller.common.CommonApplication;
import ch.feller.common.communication.RestClient;
import ch.feller.common.data.Action;
import ch.feller.common.data.Switch;
import ch.feller.common.utils.data.ContextUtils;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class KnxCommandSender {

	/**
	 * Core and maximum pool size are equal, so the pool holds at most two threads; once the
	 * 128-slot queue is full, further submissions are rejected with an exception.
	 */
	private static final int CONCURRENT_COMMAND_SENDER_THREADS = 2;
	private static final ThreadFactory sThreadFactory = new ThreadFactory() {
		// Numbers threads from 1, giving the names "AsyncTask #1", "AsyncTask #2" and so on; the
		// counter is atomic because the pool may create threads from different threads.
		private final AtomicInteger mCount = new AtomicInteger(1);

		public Thread newThread(Runnable r) {
			return new Thread(r, "AsyncTask #" + mCount.getAndIncrement());
		}
	};

	private static final BlockingQueue<Runnable> sPoolWorkQueue = new LinkedBlockingQueue<Runnable>(
			128);

	/**
	 * An {@link Executor} that can be used to execute tasks in parallel.
	 */
	public static final Executor CommandSenderExecutor = new ThreadPoolExecutor(
			CONCURRENT_COMMAND_SENDER_THREADS, CONCURRENT_COMMAND_SENDER_THREADS,
			1, TimeUnit.SECONDS, sPoolWorkQueue, sThreadFactory);

	/**
	 * Used only for the local broadcast after a switch update.
	 */
	private  Context context;

    public KnxCommandSender(Context context)
    {
        this.context = context;
    }

	/**
	 * Returns without sending anything when the gateway's reachable flag is 0 or the command is
	 * negative. A type 10 edit that the switch forbids also blanks the URL, so nothing is sent.
	 */
	public void executeCommand(Action action)
	{
		Switch rmsSwitch = action.getActionObject();

		if(rmsSwitch.getGateway().getReachable() == 0) // 0 = not reachable
		{
			return;
		}

		int controlElementType = rmsSwitch.getType();

		String[] urls = null;
		String dependentUrl = "";

		String addressBase = rmsSwitch.getAddress();
		String urlBase = KnxService.getSetDataPointUrlBase(rmsSwitch.getGateway());
		// without a matching command the bare base url is sent
		String url = urlBase;

		int command = action.getCommand();

		// Command 2004 keeps its own handling only for type 10; every other type treats it as
		// 1000.
		if (command == 2004 && rmsSwitch.getType() != 10)
		{
			command = 1000;
		}

		if(command > -1)
		{
                // toggle: derive on/off from the current state of the switch
                if(command == 3)
                {
                    // For example, a target of 0.7 turns command 3 into 2, and a target of 0 turns
                    // it into 1.
                    if(rmsSwitch.getTargetValue() > 0)
                    {
                        command = 2;
                    }
                    else
                    {
                        command = 1;
                    }
                }

			switch(controlElementType)
			{
				case 1:
				case 2:
					// Command 1000 becomes a plain DPT1 write: target 0 gives command 2
					// (Value=false), and any other target gives command 1 (Value=true).
					if(command == 1000)
					{
						if(action.getTargetValue() == 0)
						{
							command = 2;
						}
						else
						{
							command = 1;
						}
					}

					if(command == 1)
					{
						url = urlBase + "Datapoint=" + addressBase + "&Format=DPT1&Length=1&Value=true";
						// The value written is recorded in the action so that it can be copied to
						// the switch after the reply.
						action.setTargetValue(1);
					}
					else if(command == 2)
					{
						url =  urlBase + "Datapoint=" + addressBase + "&Format=DPT1&Length=1&Value=false";
						action.setTargetValue(0);
					}
					break;
				case 3:

					if(command == 1)
					{
						url = urlBase + "Datapoint=" + addressBase + "&Format=DPT1&Length=1&Value=true";
						action.setTargetValue(1);
					}
					else if(command == 2)
					{
						url =  urlBase + "Datapoint=" + addressBase + "&Format=DPT1&Length=1&Value=false";
						action.setTargetValue(0);
					}
					else if (command == 5)
					{
						// Commands 5, 6 and 0 address the next datapoint as DPT3 writes, so
						// addressBase must parse as an integer or Integer.valueOf throws
						// NumberFormatException; address "100" gives Datapoint=101.
						url =  urlBase + "Datapoint=" + (Integer.valueOf(addressBase) +1) + "&Format=DPT3&Length=1&Control=true&StepCode=1";
            		}
					else if(command == 6)
					{
						url =  urlBase + "Datapoint=" + (Integer.valueOf(addressBase) +1) + "&Format=DPT3&Length=1&Control=false&StepCode=1";
					}
					else if(command == 0)
					{
						url =  urlBase + "Datapoint=" + (Integer.valueOf(addressBase) +1) + "&Format=DPT3&Length=1&Control=false&StepCode=0";
					}
					else if (command == 1000)
					{
						// The target is scaled by 255 for address + 2; a target of 0.5 gives
						// (int)127.5 = 127.
						url = urlBase + "Datapoint=" + (Integer.valueOf(addressBase)+2) + "&Format=DPT5&Length=1&Value=" + (int)(action.getTargetValue()*255.0);
					}
					break;

				case 4:    // colour light, values are kept as packed HSV
				    int rgb;
				    // Commands 3000, 1 and 2 start from the switch's current packed value; all
				    // other commands start from the action's value.
				    if (command == 3000 || command == 1 || command == 2)
				    {
                        rgb = (int)rmsSwitch.getTargetValue();
                    }
				    else
                    {
                        rgb = (int)action.getTargetValue();
                    }
				    
					float[] hsv = new float[3];
					// The int holds hue, saturation and value as bytes in bits 16-23, 8-15 and
					// 0-7; hue is scaled to 0..360 and the other two to 0..1. Example: 0x00FF80
					// gives hue 0, saturation 1 and value 128/255, about 0.5.
					hsv[0] = ((rgb >> 16) / 255f) * 360f;
					hsv[1] = ((rgb >> 8 & 0xFF) / 255f);
					hsv[2] = ((rgb & 0xFF) / 255f);

					boolean updateActionTargetValue = false;
					
					if(command == 2)
					{
						hsv[2] = 0;
						updateActionTargetValue = true;
					}
					else if(command == 1)
					{
						hsv[2] = 1;
						updateActionTargetValue = true;
					}
					else if(command == 3000)
					{
						hsv[2] = action.getTargetValue();
						updateActionTargetValue = true;
					}

					// Repacks into the same layout; continuing the example, command 2 sets value 0
					// and stores 0x00FF00.
					if (updateActionTargetValue)
					{
						int value = ((int) (255*hsv[0]/360f)) << 16 | ((int) (255*hsv[1])) << 8 | ((int) (255*hsv[2]));
						action.setTargetValue(value);
					}

					int color = Color.HSVToColor(hsv);
					String str = Integer.toHexString(color);
					// HSVToColor sets alpha to 0xFF, so the hex string has eight digits and
					// dropping the first two leaves RRGGBB; value 0 gives "ff000000" and sub
					// "000000".
					String sub = str.substring(2, str.length());

					// Switches needing multiple commands get three DPT5 writes (red, green and
					// blue) at address, address + 1 and address + 2. These go into urls, so the
					// single url is not sent.
					if(rmsSwitch.needsMultipleCommandsToSend())
					{
						int redInt = Color.red(color);
						int greenInt = Color.green(color);
						int blueInt = Color.blue(color);

						urls = new String[]{
								urlBase + "Datapoint=" + addressBase + "&Format=DPT5&Length=1&Value=" + redInt,
								urlBase + "Datapoint=" + (Integer.valueOf(addressBase)+1) + "&Format=DPT5&Length=1&Value=" + greenInt,
								urlBase + "Datapoint=" + (Integer.valueOf(addressBase)+2) + "&Format=DPT5&Length=1&Value=" + blueInt};
					}
					else
					{
						url = urlBase + "Datapoint=" + addressBase + "&Format=RAW&Length=3&Value=0x" + sub;
					}
					
					break;

				case 5:
				case 6:
					// Commands 257 and 258 write DPT1 false or true to the base address and record
					// 0 or 1; commands 261 and 262 write false or true to address + 1 without
					// changing the recorded target.
					if(command == 257)
					{
						url = urlBase + "Datapoint=" + addressBase + "&Format=DPT1&Length=1&Value=false";
						action.setTargetValue(0);
					}
					else if(command == 258)
					{
						url = urlBase + "Datapoint=" + addressBase + "&Format=DPT1&Length=1&Value=true";
						action.setTargetValue(1);
					}
					else if(command == 261)
					{
						url = urlBase + "Datapoint=" + (Integer.valueOf(addressBase)+1) + "&Format=DPT1&Length=1&Value=false";
					}
					else if(command == 262)
					{
						url = urlBase + "Datapoint=" + (Integer.valueOf(addressBase)+1) + "&Format=DPT1&Length=1&Value=true";
					}
					else if(command == 1000)
					{
						boolean firstValueSet = false;
						// Float.MAX_VALUE marks a value as not set; each set value is scaled by
						// 255 as in the type 3 branch.
						if(action.getTargetValue() != Float.MAX_VALUE)
						{
							url = urlBase + "Datapoint=" + (Integer.valueOf(addressBase)+2) + "&Format=DPT5&Length=1&Value=" + (int)(action.getTargetValue()*255);
							firstValueSet = true;
						}

						// the second value goes to the fourth datapoint, only for type 5
						if(action.getTargetValue2() != Float.MAX_VALUE && controlElementType == 5)
						{
							String secondValuePart = "Datapoint=" + (Integer.valueOf(addressBase)+3) + "&Format=DPT5&Length=1&Value=" + (int)(action.getTargetValue2()*255);
							// With both values set, they go out as two requests, the second kept
							// in dependentUrl; with only the second set, it replaces url.
							if(firstValueSet)
							{
								dependentUrl = KnxService.getSetDataPointUrlBase(rmsSwitch.getGateway()) + secondValuePart;
							}
							else
							{
								url = urlBase + secondValuePart;
							}
						}
					}
					break;

				case 7:
                    
                    // Example: a definition of 0x0103 keeps the low byte 3 and sends Scene=2; a
                    // low byte of 0 gives -1.
                    int scene = (rmsSwitch.getDefinition() & 0xFF) -1;
					if(command == 7000)
					{
						url = urlBase + "Datapoint=" + addressBase + "&Format=DPT18&Length=1&Scene=" + scene + "&Control=false";
					}
					else if(command == 7001)
					{
						url = urlBase + "Datapoint=" + addressBase + "&Format=DPT18&Length=1&Scene=" + scene + "&Control=true";
					}
					
					break;
					
				case 9:
					if(command == 1)
					{
						action.setTargetValue(1);
						url = urlBase + "Datapoint=" + addressBase + "&Format=DPT2&Length=1&Value=true&Control=true";
					}
					else if (command == 2)
					{
						action.setTargetValue(0);
						url = urlBase + "Datapoint=" + addressBase + "&Format=DPT2&Length=1&Value=false&Control=true";
					}
					else if(command == 9000)
					{
						// Command 9000 records 0.5 and sends Control=false.
						action.setTargetValue(0.5f);
						url = urlBase + "Datapoint=" + addressBase + "&Format=DPT2&Length=1&Value=false&Control=false";
					}	
					
					break;
				case 10:
					// Commands 2001 and 2003 to 2006 blank url when the switch forbids the edit,
					// which stops any request. Otherwise the mode commands write a one-byte RAW
					// value of 1 to 4 to address + 3 and record a second target of 33, 34, 36 or
					// 40.
					if (command == 2001)
					{
						if (rmsSwitch.canEditTemperature())
						{
							// The temperature is sent as the float's decimal string; 21.5 gives
							// Value=21.5.
							url = urlBase + "Datapoint=" + addressBase + "&Format=DPT9&Length=2&Value=" + action.getTargetValue();
						}
						else
						{
							url = "";
						}
					}
					
					if (command == 2003)
					{
						if (rmsSwitch.canEditMode())
						{
							int modeAddress = Integer.valueOf(addressBase) + 3;
							url = urlBase + "Datapoint=" + modeAddress + "&Format=RAW&Length=1&Value=1";
							action.setTargetValue2(33);
						}
						else
						{
							url = "";
						}
					}
					
					if (command == 2004)
					{
						if (rmsSwitch.canEditMode())
						{
							int modeAddress = Integer.valueOf(addressBase) + 3;
							url = urlBase + "Datapoint=" + modeAddress + "&Format=RAW&Length=1&Value=2";
							action.setTargetValue2(34);
						}
						else
						{
							url = "";
						}
					}
					
					if (command == 2005)
					{
						if (rmsSwitch.canEditMode())
						{
							int modeAddress = Integer.valueOf(addressBase) + 3;
							url = urlBase + "Datapoint=" + modeAddress + "&Format=RAW&Length=1&Value=3";
							action.setTargetValue2(36);
						}
						else
						{
							url = "";
						}
					}
					
					if (command == 2006)
					{
						if (rmsSwitch.canEditMode())
						{
							int modeAddress = Integer.valueOf(addressBase) + 3;
							url = urlBase + "Datapoint=" + modeAddress + "&Format=RAW&Length=1&Value=4";
							action.setTargetValue2(40);
						}
						else
						{
							url = "";
						}
					}
					
					break;
			}
			
			// A list built by the colour branch wins. Otherwise, url together with a dependentUrl
			// makes two requests, a non-empty url alone makes one, and an empty url makes none.
			if(urls == null)
			{
				if(!dependentUrl.equals(""))
				{
					urls = new String[]{url, dependentUrl};
				}
				else if(!url.equals(""))
				{
					urls = new String[]{url};
				}
			}

			if(urls != null)
			{
				executeUrl(urls, action);
			}
		}
	}
	
	/**
	 * commandCount tracks outstanding requests. It is set to the number of URLs before any task
	 * starts, and each task takes one off after a reply. At 0, the action's values are copied to
	 * the switch.
	 */
	private void executeUrl(String[] urls, final Action action)
	{
        // The count is set before any task is queued, so a quick reply cannot decrement a count
        // that has not yet been set.
        action.setCommandCount(urls.length);
		for(final String url : urls)
		{
			@SuppressWarnings("Unchecked")
			AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>()
			{
				// Runs on a pool thread; an IOException becomes a null result.
				protected String doInBackground(String... urls)
				{
					final String response;
					try
					{
						response = RestClient.getResult(urls[0], null, 10000,
								false);
					}
					catch (IOException e1)
					{
						return null;
					}
					return response;
				}

				// Runs on the main thread after doInBackground returns.
				protected void onPostExecute(String result)
				{
					Switch controlElement = action.getActionObject();

					// A failed request returns before the count is decremented, so the count then
					// never reaches 0 and the switch keeps its old values for this action. The
					// last-command time also stays at the value set when the task was queued.
					if (result == null || controlElement == null)
					{
						return;
					}

                    action.setCommandCount(action.getCommandCount()-1);
                    boolean refreshAfterAction = action.getCommandCount() == 0;
                    // only allow to perform the updates when the last command was executed
                    if (refreshAfterAction)
                    {
                        // Moving the count to Integer.MIN_VALUE keeps any later decrement from
                        // reaching 0 again and repeating the update.
                        action.setCommandCount(Integer.MIN_VALUE);

                        if(action.getTargetValue() != Float.MAX_VALUE)
                        {
                            controlElement.setTargetValue(action.getTargetValue());
                        }

                        if(action.getTargetValue2() != Float.MAX_VALUE)
                        {
                            controlElement.setTargetValue2(action.getTargetValue2());
                        }

                        if(action.getDisplayedValue() != Float.MAX_VALUE)
                        {
                            controlElement.setDisplayedValue(action.getDisplayedValue());
                        }

                        // For types 5 and 6, commands 0, 261 and 262 take the switch's position as
                        // its target instead of the action's value.
                        if(controlElement.getType() == 5 || controlElement.getType() == 6)
                        {
                            if (action.getCommand() == 0 || action.getCommand() == 262 || action.getCommand() == 261)
                            {
                                controlElement.setTargetValue(controlElement.getPosition());
                            }
                        }

                        ApplicationDataService.getInstance().updateSwitch(controlElement);

                        ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged", "Switch", controlElement.getId(), context);
                    }

					// Each successful reply, not only the last, records its arrival time for the
					// switch.
					long timeStamp = System.currentTimeMillis();
					
					CommonApplication.getInstance().getSynchronizationManager().setDateOfLastCommandForSwitch(controlElement.getId(), timeStamp);
				}
			};
			try
			{
				// The null becomes a second vararg, which doInBackground ignores because it reads
				// only urls[0].
				task.executeOnExecutor(CommandSenderExecutor, url, null);

				// the last command time is set 2.5s ahead of now
				CommonApplication.getInstance().getSynchronizationManager().setDateOfLastCommandForSwitch(action.getActionObject().getId(), System.currentTimeMillis() + 2500L);
				
				
			}
			catch (Exception e)
			{
				// A rejected task, for example when the queue is full, takes its request off the
				// count so the remaining replies can still bring it to 0.
				action.setCommandCount(action.getCommandCount()-1);
				Log.e(CommonApplication.LOG_TAG, "Rejected command sender task due to exception " + e.toString());
			}
		}
	}

	
	
}

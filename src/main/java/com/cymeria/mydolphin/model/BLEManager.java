/*
 * Singleton that sends command packets to a BLE device over one GATT service and turns the
 * device's notification replies into listener callbacks. Each public setter or getter builds a
 * packet with BTCommand, ConfigParamsRead, ConfigParamsWrite, GetStatusRead or InternalParamsRead.
 * It writes the packet to the matching characteristic through writePacket, or through
 * writePacketJoyStick for joystick input. Replies arrive as broadcasts from BluetoothLeService:
 * the receiver reassembles notification fragments into one acknowledgement, and onDataReceived
 * decodes it by characteristic UUID and passes the result to every live BleCallback held by weak
 * reference. registerReceiver must run before commands can reach the device, because it registers
 * the receiver and, after a short delay, takes the shared GATT and starts service discovery;
 * unregisterReceiver undoes both. The listener list and the reassembly state are accessed under
 * the instance's monitor.
 */
package com.cymeria.mydolphin.model;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.cymeria.mydolphin.activities.DeviceActivity;
import com.cymeria.mydolphin.data.DolphinDataManager;
import com.cymeria.mydolphin.data.GlobalData;
import com.cymeria.mydolphin.data.Time;
import com.cymeria.mydolphin.data.WeeklyTimerData;
import com.cymeria.mydolphin.model.data.BTCommand;
import com.cymeria.mydolphin.model.data.ConfigParamsRead;
import com.cymeria.mydolphin.model.data.ConfigParamsWrite;
import com.cymeria.mydolphin.model.data.DolphinData;
import com.cymeria.mydolphin.model.data.GetStatusRead;
import com.cymeria.mydolphin.model.data.InternalParamsRead;
import com.cymeria.mydolphin.model.data.ParametersData;
import com.cymeria.mydolphin.util.LogUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Random;
import java.util.UUID;

public class BLEManager {

   private final String TAG = this.getClass().getSimpleName();

   /**
    * Lazily created by getInstance on first use and kept for the life of the process.
    */
   private static BLEManager mInstance;
   /**
    * GATT connection taken from BluetoothLeService by createGatt and set back to null by
    * closeGatt; every write path and readRemoteRssi check it for null before touching it.
    */
   private BluetoothGatt mGatt;
   /**
    * Keeps registerReceiver and unregisterReceiver balanced, so the receiver is registered at most
    * once and unregistered only while it is registered.
    */
   private boolean mIsReceiving = false;

   /**
    * Milliseconds. Used as the delay before the GATT is fetched, as the wait after each regular
    * write, as the quit-RC-mode resend delay and as half the upper bound of the random retry
    * delay.
    */
   private static final int GATT_TIMEOUT = 300;
   /**
    * Number of delayed re-attempts a write gets while the GATT is unavailable, and the starting
    * value of the internal-parameter error counter.
    */
   private static final int NUM_OF_RETRIES = 5;


   // TODO: consider change to a more sophisticated data structure
   private ArrayList<WeakReference<BleCallback>> mCallbacksArr;




   /**
    * Reassembly buffer: notification fragments are appended here until they add up to
    * mCurrentDataLength bytes, so 256 bytes is the largest acknowledgement that can be assembled.
    */
   private byte[] mAckByteBuffer = new byte[256];
   /**
    * Number of bytes already held in mAckByteBuffer; set back to 0 after a full message is
    * dispatched and on every framing error.
    */
   private int mAckByteBufferSize = 0;
   /**
    * Expected total length of the acknowledgement being assembled, chosen from the characteristic
    * type when a fragment starting with 0xAB arrives; later fragments are measured against it.
    */
   private int mCurrentDataLength = 0;
   /**
    * Counts down error replies to the internal-parameter read; it is reset to NUM_OF_RETRIES on a
    * good reply and, when the 128 check is active, after the permanent-error path has run.
    */
   private int mInternalParamsReadRetry = NUM_OF_RETRIES;


   /**
    * Private so that instances come only from getInstance; starts with an empty listener list.
    */
   private BLEManager() {
      mCallbacksArr = new ArrayList<>();
   }


   /**
    * Creates the instance on the first call and returns the same object on every later call.
    */
   public static BLEManager getInstance() {
      if (mInstance == null) {
         mInstance = new BLEManager();
      }

      return mInstance;
   }


   /**
    * Regular write entry point: gives the packet NUM_OF_RETRIES delayed attempts in case the GATT
    * or BluetoothLeService is not ready yet.
    */
   private boolean writePacket(final byte[] packet, final String uuidStr) {
      return writePacketRetryHelper(packet, uuidStr, NUM_OF_RETRIES);
   }


   /**
    * Static joystick write counter, shared by all instances and read only by the log line that
    * follows each joystick write.
    */
   private static int counterSendCommand;




   /**
    * Writes one packet to the characteristic named by uuidStr on the CC2540 service and returns
    * whether BluetoothLeService accepted the write. When the GATT or the service instance is
    * missing, it schedules another attempt with one fewer retry on the shared handler and returns
    * false at once. The outcome of that later attempt is not reported to this caller. The device's
    * acknowledgement comes back separately, as a notification handled by onCharacteristicChanged.
    */
   private boolean writePacketRetryHelper(final byte[] packet, final String uuidStr, final int retries) {

      BluetoothLeService bluetoothLeService = BluetoothLeService.getInstance();
      if (mGatt == null || bluetoothLeService == null) {

         if (retries > 0) {
            // Random spread so queued retries do not fire together: r is in [0, 1), so the delay
            // falls in [0, 600) ms; r = 0.25 gives 150 ms.
            double r = new Random().nextDouble();
            long delayedTime = (long) (r * GATT_TIMEOUT * 2);
            GlobalData.getInstance().getHandler().postDelayed(new Runnable() {
               @Override
               public void run() {
                  writePacketRetryHelper(packet, uuidStr, retries - 1);
               }
            }, delayedTime);
         }

         // Also reached when retries is 0, which ends the chain without another attempt.
         return false;
      }

      // A missing service or characteristic fails at once, with no retry, because waiting will not
      // make it appear on the connected device.
      BluetoothGattService bleService = mGatt.getService(UUID.fromString(DolphinData.CC2540_SERVICE_UUID));

      if (bleService == null) {
         Log.e(TAG, "getBluetoothGattService() error: bluetoothGattService CC2540_SERVICE_UUID not found");
         return false;
      }

      BluetoothGattCharacteristic characteristic = null;
      // UUID.fromString throws on a malformed string; the catch leaves characteristic null, so a
      // bad UUID follows the same "not found" path below.
      try {
         characteristic = bleService.getCharacteristic(UUID.fromString(uuidStr));
      } catch (Throwable t) {
         // Important - DON'T do anything here
      }

      if (characteristic == null) {
         Log.e(TAG, "writePacket error: characteristic " + uuidStr + " not found");
         return false;
      }

      // Notification is turned on for the target characteristic before each write, so that the
      // acknowledgement the device sends on it reaches mGattUpdateReceiver.
      bluetoothLeService.setCharacteristicNotification(characteristic, true);
      bluetoothLeService.waitIdle(GATT_TIMEOUT);

      // After the write, the calling thread pauses a fixed GATT_TIMEOUT, so a regular write blocks
      // its caller for at least 300 ms.
      boolean result = bluetoothLeService.writeCharacteristic(characteristic, packet);
      bluetoothLeService.waitFixedTime(GATT_TIMEOUT);

      return result;
   }

   /**
    * Joystick entry point; unlike writePacket, a GATT that is not ready is logged and the call
    * returns false without scheduling a retry.
    */
   private boolean writePacketJoyStick(final byte[] packet, final String uuidStr) {
      return writePacketRetryHelperJoyStick(packet, uuidStr, NUM_OF_RETRIES);
   }

   /**
    * Set to false after the first successful joystick write reaches the notification step, so
    * notification is enabled on that first characteristic only, for the life of the singleton.
    */
   private boolean setCharNotifEnabled = true;

   /**
    * Joystick counterpart of writePacketRetryHelper. It uses writeJoystickCharacteristic and a 50
    * ms pause instead of the 300 ms waits, which keeps the caller responsive to frequent stick
    * updates. It logs the first eight characters of the UUID and the packet bytes.
    */
   private boolean writePacketRetryHelperJoyStick(final byte[] packet, final String uuidStr, final int retries) {

      Log.i(TAG, "Nexus, writePacket command sending packet " + uuidStr.substring(0, 8) + " " + DolphinData.toString(packet));
      BluetoothLeService bluetoothLeService = BluetoothLeService.getInstance();
      if (mGatt == null || bluetoothLeService == null) {
         Log.e(TAG, "writePacket error: mGatt not ready");
         return false;
      }

      BluetoothGattService bluetoothGattService = mGatt.getService(UUID.fromString(DolphinData.CC2540_SERVICE_UUID));

      if (bluetoothGattService == null) {
         Log.e(TAG, "getBluetoothGattService() error: bluetoothGattService CC2540_SERVICE_UUID not found");
         return false;
      }

      BluetoothGattCharacteristic characteristic = null;
      try {
         characteristic = bluetoothGattService.getCharacteristic(UUID.fromString(uuidStr));
      } catch (Throwable t) {
         // Important - DON'T do anything here
      }

      if (characteristic == null) {
         Log.e(TAG, "writePacket error: characteristic " + uuidStr + " not found");
         return false;
      }

      // notification is set only once
      if (setCharNotifEnabled) {
         bluetoothLeService.setCharacteristicNotification(characteristic, true);
         setCharNotifEnabled = false;
      }

      counterSendCommand += 1;
      Log.i("BLEMANAGER_JOYSTICK", "ho sent Num: " + counterSendCommand);
      // The 50 ms pause after the write limits how fast joystick packets can be issued from one
      // thread.
      boolean result = bluetoothLeService.writeJoystickCharacteristic(characteristic, packet);
      bluetoothLeService.waitFixedTime(50);

      return result;
   }


   /**
    * Registers a callback by weak reference, so the caller must keep its own strong reference or
    * the listener is dropped once it is collected. Duplicates are found by identity and ignored.
    */
   public void addBleListener(BleCallback listener) {
      synchronized (this) {
         // remove dead listeners first to avoid memory leak
         removeDeadBleListeners();


         // run over all the listeners and check if we already have the same callback
         boolean exist = false;
         for (WeakReference<BleCallback> wRef : mCallbacksArr) {
            // Identity comparison: two distinct callback objects are both kept even if equals
            // would call them equal.
            if (wRef.get() == listener) {
               exist = true;
               break;
            }
         }

         // if not - add new ref
         if (!exist) {
            mCallbacksArr.add(new WeakReference<>(listener));
         }
      }
   }




   /**
    * Removes the first entry that refers to this exact object and returns it, or returns null when
    * it is not registered.
    */
   public BleCallback removeBleListener(final BleCallback listener) {
      synchronized (this) {
         removeDeadBleListeners();

         for (WeakReference<BleCallback> wRef : mCallbacksArr) {
            if (wRef.get() == listener) {
               // The loop is left right after remove, which avoids the
               // ConcurrentModificationException that continuing the for-each loop would raise.
               mCallbacksArr.remove(wRef);
               return wRef.get();
            }
         }

         return null;
      }
   }


   /**
    * Purges entries whose referent has been collected. Dead entries are gathered first and removed
    * afterwards, because removing inside the for-each loop over the same list would throw
    * ConcurrentModificationException.
    */
   private void removeDeadBleListeners() {
      synchronized (this) {
         ArrayList<WeakReference<BleCallback>> deadRefs = new ArrayList<>();

         for (WeakReference<BleCallback> wRef : mCallbacksArr) {
            if (wRef.get() == null) {
               deadRefs.add(wRef);
            }
         }

         for (WeakReference<BleCallback> deadRef : deadRefs) {
            mCallbacksArr.remove(deadRef);
         }
      }
   }




   /**
    * Decodes one fully reassembled acknowledgement and notifies listeners, choosing the parser by
    * the characteristic UUID it arrived on. Byte 1 holds the command or parameter code that
    * selects the callback. Callbacks run while the monitor is held and while mCallbacksArr is
    * being iterated, so a callback must not add or remove listeners synchronously, or the
    * iteration throws ConcurrentModificationException.
    */
   private void onDataReceived(String uuidStr, byte[] value, int status) {
      synchronized (this) {
         if (uuidStr.equals(GetStatusRead.UUID)) {

            // Status replies go to every listener unchanged; no error check is made here, and the
            // second argument is always null.
            GetStatusRead ack = GetStatusRead.getAck(value);

            for (WeakReference<BleCallback> wRef : mCallbacksArr) {
               if (wRef.get() != null) {
                  wRef.get().onGetStatusRead(ack, null);
               }
            }
         }

         // Command
         else if (uuidStr.equals(BTCommand.UUID)) {
            // A non-null Error means the device rejected or garbled the command. The command code
            // is still read from the reply so that the failure can be routed to the right listener
            // method.
            Error ackError = BTCommand.getAck(value);

            if (ackError != null) {
               Log.e(TAG, "getCommandAck error: " + ackError.getMessage());

               // value[1] is the echoed command code; an unknown code ends processing of this
               // reply without any callback.
               BTCommand.CommandType cmdType = BTCommand.CommandType.get(value[1]);
               if (cmdType == null) {
                  Log.e(TAG, "getCommandAck error: cmdType not found - " + value[1]);
                  return;
               }

               switch (cmdType) {
                  case Autoclean_Enable:
                     for (WeakReference<BleCallback> wRef : mCallbacksArr) {
                        if (wRef.get() != null) {
                           wRef.get().onSetAutocleanEnableCmdComplete(false);
                        }
                     }
                     break;
                  case Quite_RC_mode:
                     // A failed quit-RC-mode acknowledgement sends the command again after
                     // GATT_TIMEOUT. Each new failure schedules another send, and this method sets
                     // no limit on how many.
                     GlobalData.getInstance().getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                           quitRcMode();
                        }
                     }, GATT_TIMEOUT);
                     break;

                  case Card_Test:
                     for (WeakReference<BleCallback> wRef : mCallbacksArr) {
                        if (wRef.get() != null) {
                           wRef.get().onGetSelfTestAcknowledgeFailed();
                        }
                     }
                     break;
               }
            } else {
               BTCommand.CommandType cmdType = BTCommand.CommandType.get(value[1]);
               if (cmdType == null) {
                  Log.e(TAG, "getCommandAck error: cmdType not found - " + value[1]);
                  return;
               }

               switch (cmdType) {
                  case Autoclean_Enable:
                     for (WeakReference<BleCallback> wRef : mCallbacksArr) {
                        if (wRef.get() != null) {
                           wRef.get().onSetAutocleanEnableCmdComplete(true);
                        }
                     }
                     break;

                  case Quite_RC_mode:
                     for (WeakReference<BleCallback> wRef : mCallbacksArr) {
                        if (wRef.get() != null) {
                           wRef.get().onQuiteRcModeCmdComplete();
                        }
                     }
                     break;

                  case Leds:
                     for (WeakReference<BleCallback> wRef : mCallbacksArr) {
                        if (wRef.get() != null) {
                           wRef.get().onLedStateCmdComplete();
                        }
                     }
                     break;

                  case Card_Test:
                     for (WeakReference<BleCallback> wRef : mCallbacksArr) {
                        if (wRef.get() != null) {
                           wRef.get().onGetSelfTestAcknowledge();
                        }
                     }
                     break;

                  case Shutdown_dolphin:
                     for (WeakReference<BleCallback> wRef : mCallbacksArr) {
                        if (wRef.get() != null) {
                           wRef.get().onTurnOffCmdComplete();
                        }
                     }
                     break;

                  case Startup_dolphin:
                     for (WeakReference<BleCallback> wRef : mCallbacksArr) {
                        if (wRef.get() != null) {
                           wRef.get().onTurnOnCmdComplete();
                        }
                     }
                     break;

                  case Reset_Dolphin:
                     for (WeakReference<BleCallback> wRef : mCallbacksArr) {
                        if (wRef.get() != null) {
                           wRef.get().onResetDolphinCmdComplete();
                        }
                     }
                     break;

               // Joystick acknowledgements have no failure branch above, so listeners hear only
               // about successful joystick commands.
               case Joystick_cmd:
                  for (WeakReference<BleCallback> wRef : mCallbacksArr) {
                     if (wRef.get() != null) {
                        wRef.get().onJoystickCmdComplete();
                     }
                  }
                  break;

               // These commands are acknowledged by the device, but no listener method exists for
               // them here, so their replies are consumed silently.
               case Reset_Faults:
               case Home:
               case Reset_Filter_Indication:
               case Wall_Sensor:
                  break;

               default:
                  Log.d("", "");
                  break;
               }
            }
         }

         // Config param read
         else if (uuidStr.equals(ConfigParamsRead.UUID)) {
            // The decoded reply is either an Error or a value whose type depends on the parameter
            // code; the casts below rely on that pairing, and a mismatch would throw
            // ClassCastException.
            Object ackObj = ConfigParamsRead.getAck(value);

            if (ackObj != null) {
               if (ackObj instanceof Error) {
                  Log.e(TAG, "ConfigParamRead error: " + ((Error) ackObj).getMessage());
               } else {
                  // The parameter code is read from value[1] only after the payload decoded
                  // without error.
                  ConfigParamsRead.CommandType type = ConfigParamsRead.CommandType.get(value[1]);
                  if (type == null) {
                     Log.e(TAG, "ConfigParamRead error: Code not found - " + value[1]);
                     return;
                  }

                  switch (type) {
                     case Working_Clean_Mode:
                        for (WeakReference<BleCallback> wRef : mCallbacksArr) {
                           if (wRef.get() != null) {
                              wRef.get().onGetCleanMode((ConfigParamsRead.CleanMode) ackObj);
                           }
                        }
                        break;

                     case FW_version:
                        for (WeakReference<BleCallback> wRef : mCallbacksArr) {
                           if (wRef.get() != null) {
                              wRef.get().onGetFW_Version((String) ackObj);
                           }
                        }
                        break;

                     case Weekly_Program:
                        for (WeakReference<BleCallback> wRef : mCallbacksArr) {
                           if (wRef.get() != null) {
                              wRef.get().onGetWeeklyProgram((WeeklyTimerData) ackObj);
                           }
                        }
                        break;

                     case repeat_weekly_scheduler_flag:
                        for (WeakReference<BleCallback> wRef : mCallbacksArr) {
                           if (wRef.get() != null) {
                              wRef.get().onGetWeeklyRepeat((Boolean) ackObj);
                              Log.d("", "Weekly BleCallback = " + ackObj);
                           }

                        }
                        break;

                     case delay_time:
                        for (WeakReference<BleCallback> wRef : mCallbacksArr) {
                           if (wRef.get() != null) {
                              wRef.get().onGetDelayTime((Integer) ackObj);
                           }
                        }
                        break;

                     case Cycle_Time:
                        for (WeakReference<BleCallback> wRef : mCallbacksArr) {
                           if (wRef.get() != null) {
                              wRef.get().onGetCycleTime((Integer) ackObj);
                           }
                        }
                        break;

                     case Feature_Enable_OR_Disable:
                        for (WeakReference<BleCallback> wRef : mCallbacksArr) {
                           if (wRef.get() != null) {
                              wRef.get().onGetEnabledFeatures(ackObj);
                           }
                        }
                        break;

                     case PS_State:
                        Log.d("", "Data received");

                        // Index-based loop with the same effect as the for-each loops in the other
                        // cases.
                        for (int i = 0; i < mCallbacksArr.size(); i++) {
                           if (mCallbacksArr.get(i).get() != null) {
                              mCallbacksArr.get(i).get().onGetPsState((ConfigParamsRead.PS_state) ackObj);
                           }
                        }


                        break;

                     case Owner_of_Weekly_Timer_and_Delay:
                        for (WeakReference<BleCallback> wRef : mCallbacksArr) {
                           if (wRef.get() != null) {
                              wRef.get().onGetOwner((ConfigParamsRead.Owner_of_Weekly_Timer_and_Delay) ackObj);
                           }
                        }
                        break;

                     // These read codes are recognised, but no listener callback exists for them
                     // here.
                     case Pool_Length:
                        break;

                     case MMI_delay_selection:
                        break;
                     case Climbing_Period:
                        break;
                     case RTC:
                        break;
                     default:
                        Log.d("", "");
                        break;
                  }
               }
            }
         }

         // Config param write
         else if (uuidStr.equals(ConfigParamsWrite.UUID)) {
            // Write acknowledgements carry no payload to pass on: an Error is only logged, and
            // success maps the echoed code to a "complete" callback.
            Error ackError = ConfigParamsWrite.getAck(value);

            if (ackError != null) {
               Log.e(TAG, "getCommandAck error: " + ackError.getMessage());
            } else {
               ConfigParamsWrite.CommandType type = ConfigParamsWrite.CommandType.get(value[1]);
               if (type == null) {
                  Log.e(TAG, "ConfigParamsWrite error: Code not found - " + value[1]);
                  return;
               }

               switch (type) {
                  case Working_Clean_Mode:
                     for (WeakReference<BleCallback> wRef : mCallbacksArr) {
                        if (wRef.get() != null) {
                           wRef.get().onSetCleanModeComplete();
                        }
                     }
                     break;

                  case Weekly_Program:

                     for (WeakReference<BleCallback> wRef : mCallbacksArr) {
                        if (wRef.get() != null) {
                           wRef.get().onSetWeeklyProgtamComplete();
                        }
                     }
                     break;

                  case Feature_Enable_OR_Disable:

                     for (WeakReference<BleCallback> wRef : mCallbacksArr) {
                        if (wRef.get() != null) {
                           wRef.get().onSetFeatures();
                        }
                     }
                     break;

                  case repeat_weekly_scheduler_flag:
                     for (WeakReference<BleCallback> wRef : mCallbacksArr) {
                        if (wRef.get() != null) {
                           wRef.get().onSetWeeklyRepeatComplete();
                        }
                     }
                     break;

                  case delay_mode_time:
                     for (WeakReference<BleCallback> wRef : mCallbacksArr) {
                        if (wRef.get() != null) {
                           wRef.get().onSetDelayTimeComplete();
                        }
                     }
                     break;

                  case cycle_time:
                     for (WeakReference<BleCallback> wRef : mCallbacksArr) {
                        if (wRef.get() != null) {
                           wRef.get().onSetCycleTimeComplete();
                        }
                     }
                     break;

                  case RTC:
                     for (WeakReference<BleCallback> wRef : mCallbacksArr) {
                        if (wRef.get() != null) {
                           wRef.get().onSetRTC();
                        }
                     }
                     break;


                  case climbing_wall_time:

                     for (WeakReference<BleCallback> wRef : mCallbacksArr) {
                        if (wRef.get() != null) {
                           wRef.get().onSetClimbingWallTime();
                        }
                     }
                     break;

                  default:
                     break;
               }
            }
         }

         // Internal param read
         else if (uuidStr.equals(InternalParamsRead.UUID)) {
            InternalParamsRead internalAck;
            // The payload layout depends on the selected product, so DolphinDataManager decides
            // between the wave parser and the default parser.
            if (DolphinDataManager.getInstance().isWaveSelected()) {
               internalAck = InternalParamsRead.getWaveAck(value);
            } else {
               internalAck = InternalParamsRead.getAck(value);
            }

            if (internalAck != null) {
               if (internalAck.getErrorCode() == InternalParamsRead.ErrorCode.NOERR) {
                  // A good reply restores the full error budget before listeners are told.
                  mInternalParamsReadRetry = NUM_OF_RETRIES;

                  for (WeakReference<BleCallback> wRef : mCallbacksArr) {
                     if (wRef.get() != null) {
                        wRef.get().onInternalParamsRead(internalAck);
                     }
                  }
               } else {    // some error in InternalParamsReadAck
                  // Error replies keep being counted while the counter is 0 or more. Starting from
                  // 5 with no good reply between them, six scheduled decrements must run before a
                  // later error takes the permanent branch.
                  if (mInternalParamsReadRetry >= 0) {
                     final int timeout = 3000;
                     GlobalData.getInstance().getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                           // The decrement is deferred 3000 ms on the handler rather than applied
                           // now, so error replies arriving within that window are all logged
                           // against the same try number.
                           mInternalParamsReadRetry--;
                        }
                     }, timeout);
                     // Try number shown as NUM_OF_RETRIES - counter + 1: counter 5 logs try 1,
                     // counter 2 logs try 4.
                     Log.w(TAG, "InternalParamsRead error, try:" + (NUM_OF_RETRIES - mInternalParamsReadRetry + 1) + " next try in:" + timeout + " millis");

                  } else {
                     Log.e(TAG, "InternalParamsRead permanent error, stop trying");
                     // The permanent error is reported to the 128 error listener and to
                     // DeviceActivity only while the 128 check is active; the counter is reset
                     // only in that case.
                     if (DolphinDataManager.getInstance().isCheck128()) {
                        if (DolphinDataManager.getInstance().getOn128ErrorListener() != null) {
                           DolphinDataManager.getInstance().getOn128ErrorListener().errorGetting128();
                        }
                        DeviceActivity.onErrorsIn128();
                        mInternalParamsReadRetry = NUM_OF_RETRIES;
                     }
                  }
               }
            }

         }


      }
   }






   /**
    * Receives BluetoothLeService broadcasts and routes each action to a private handler, all under
    * the BLEManager monitor so that reassembly and listener dispatch do not interleave. The
    * handlers below belong to this anonymous receiver but use the outer instance's fields.
    */
   private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         synchronized (BLEManager.this) {
            final String action = intent.getAction();
            // A broadcast without a status extra counts as GATT_SUCCESS.
            int status = intent.getIntExtra(BluetoothLeService.EXTRA_STATUS, BluetoothGatt.GATT_SUCCESS);

            if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
               if (status != BluetoothGatt.GATT_SUCCESS) {
                  Log.e(TAG, "Service discovery failed");
                  onServicesDiscovered(false);
                  return;
               }

               // Services discovered:
               Log.d(TAG, "Service discovery succeeded");
               onServicesDiscovered(true);
            } else if (BluetoothLeService.ACTION_DATA_NOTIFY.equals(action)) {
               // Notification

               byte[] value = intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA);
               // The UUID from the intent is passed on and compared with equals; a notification
               // sent without that extra would throw NullPointerException in
               // onCharacteristicChanged.
               String uuidStr = intent.getStringExtra(BluetoothLeService.EXTRA_UUID);
               onCharacteristicChanged(uuidStr, value, status);
            } else if (BluetoothLeService.ACTION_DATA_WRITE.equals(action)) {
               // Data written:
               String uuidStr = intent.getStringExtra(BluetoothLeService.EXTRA_UUID);
               byte[] value = intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA);
               onCharacteristicWrite(uuidStr, value, status);
            } else if (BluetoothLeService.ACTION_DATA_READ.equals(action)) {
               // Data read:
               String uuidStr = intent.getStringExtra(BluetoothLeService.EXTRA_UUID);
               byte[] value = intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA);
               onCharacteristicsRead(uuidStr, value, status);

            }// RSSI
            else if (BluetoothLeService.ACTION_RSSI_READ.equals(action)) {
               // RSSI read:
               int rssi = intent.getIntExtra(BluetoothLeService.EXTRA_RSSI, 0);
               onRssiRead(rssi, status);
            }

            // Any failing status is logged after the action has been dispatched, so handlers still
            // run on error statuses, except for service discovery, which reports failure itself.
            if (status != BluetoothGatt.GATT_SUCCESS) {
               Log.e(TAG, "GATT error code: " + status);
            }
         }
      }


      // Rebuilds an acknowledgement that the device may split across several notifications. A
      // fragment whose first byte is 0xAB starts a new message and sets the expected length from
      // its characteristic type. Every fragment, including that first one, is appended to
      // mAckByteBuffer, and when the total equals the expected length the copy goes to
      // onDataReceived. Example: with an expected length of 20, fragments of 16 and 4 bytes bring
      // the count to 16 and then 20, and the message is dispatched.
      private void onCharacteristicChanged(String uuidStr, byte[] value, int status) {
         synchronized (BLEManager.this) {
            if (value == null || value.length == 0) {
               Log.e(TAG, "onCharacteristicChanged Error - empty data received");
               return;
            }

            // Only the header byte starts a message; a fragment without it is appended to whatever
            // message is in progress and is checked against that message's expected length.
            if (value[0] == (byte) 0xAB) {
               // First ACK packet

               if (mAckByteBufferSize > 0) {
                  Log.e(TAG, "onCharacteristicChanged Error - previous data set wasn't completely processed before new one ws started");
                  // A new header while a message is still incomplete discards the partial data, so
                  // a lost fragment cannot corrupt the next message.
                  mAckByteBufferSize = 0;
               }

               // Each acknowledgement type has a fixed total length supplied by its class; an
               // unknown characteristic is dropped before anything is buffered.
               if (uuidStr.equals(BTCommand.UUID)) {
                  mCurrentDataLength = BTCommand.getAckDataLength();
               } else if (uuidStr.equals(ConfigParamsRead.UUID)) {
                  mCurrentDataLength = ConfigParamsRead.getAckDataLength();
               } else if (uuidStr.equals(ConfigParamsWrite.UUID)) {
                  mCurrentDataLength = ConfigParamsWrite.getAckDataLength();
               } else if (uuidStr.equals(GetStatusRead.UUID)) {
                  mCurrentDataLength = GetStatusRead.getAckDataLength();
               } else if (uuidStr.equals(InternalParamsRead.UUID)) {
                  mCurrentDataLength = InternalParamsRead.getAckDataLength();
               } else {
                  Log.e(TAG, "onCharacteristicChanged Error - Unknown UUID:" + uuidStr);
                  return;
               }
            }

            // Checked before arraycopy so that a message larger than the 256-byte buffer is
            // discarded instead of throwing ArrayIndexOutOfBoundsException.
            if (value.length > mAckByteBuffer.length - mAckByteBufferSize) {
               Log.e(TAG, "onCharacteristicChanged Error - data size exceeds buffer. Data size = " + (mAckByteBufferSize + value.length));
               mAckByteBufferSize = 0;
               return;
            }

            // copy received data to global ack buffer
            System.arraycopy(value, 0, mAckByteBuffer, mAckByteBufferSize, value.length);
            mAckByteBufferSize += value.length;

            if (mAckByteBufferSize == mCurrentDataLength) {
               // Full data received from dolphin, start processing the packet data

               byte[] data = Arrays.copyOf(mAckByteBuffer, mAckByteBufferSize);
               // The completed bytes are copied out first, so the shared buffer can be reused for
               // the next message even if a listener callback triggers new traffic.
               mAckByteBufferSize = 0;

               onDataReceived(uuidStr, data, status);
            } else if (mAckByteBufferSize > mCurrentDataLength) {
               Log.e(TAG, "onCharacteristicChanged Error - data size too big. Data size = " + mAckByteBufferSize);
               mAckByteBufferSize = 0;
            }
         }
      }


      private void onCharacteristicWrite(String uuidStr, byte[] value, int status) {
         synchronized (BLEManager.this) {
         }
      }




       private void onCharacteristicsRead(String uuidStr, byte[] value, int status) {
           synchronized (BLEManager.this) {
           }
       }





      // Passes the RSSI value from an ACTION_RSSI_READ broadcast to every live listener; the
      // status is only logged.
      private void onRssiRead(int rssi, int status) {
         synchronized (BLEManager.this) {
            Log.i(TAG, "onRssiRead: status=" + status + "  rssi=" + rssi);


            if (mCallbacksArr != null) {
               for (int i = 0; i < mCallbacksArr.size(); i++) {
                  if (mCallbacksArr.get(i).get() != null) {
                     mCallbacksArr.get(i).get().onRssiRead(rssi);
                  }
               }
            }
         }
      }


      // Reports the result of service discovery to every live listener; false is passed when the
      // broadcast carried a failing status.
      private void onServicesDiscovered(boolean isSuccess) {
         synchronized (BLEManager.this) {

            for (WeakReference<BleCallback> wRef : mCallbacksArr) {
               if (wRef.get() != null) {
                  wRef.get().onServicesDiscovered(isSuccess);
               }
            }

         }
      }
   };





   /**
    * The set of BluetoothLeService actions the receiver understands; any other action would simply
    * not be delivered to it.
    */
   private static IntentFilter makeGattUpdateIntentFilter() {
      final IntentFilter intentFilter = new IntentFilter();
      intentFilter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
      intentFilter.addAction(BluetoothLeService.ACTION_DATA_NOTIFY);
      intentFilter.addAction(BluetoothLeService.ACTION_DATA_WRITE);
      intentFilter.addAction(BluetoothLeService.ACTION_DATA_READ);
      intentFilter.addAction(BluetoothLeService.ACTION_RSSI_READ);
      return intentFilter;
   }

   /**
    * Registers the receiver with the application context, then starts createGatt. A second call
    * while already registered does nothing, which avoids registering the same receiver twice.
    */
   public void registerReceiver() {
      synchronized (BLEManager.this) {
         if (!mIsReceiving) {
            GlobalData.getInstance().getContext().registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
            mIsReceiving = true;
            createGatt();
         }
      }
   }

   /**
    * Unregisters the receiver and schedules the GATT reference to be cleared. It does nothing when
    * the receiver is not registered, so a repeated call does not reach Context.unregisterReceiver
    * again.
    */
   public void unregisterReceiver() {
      synchronized (BLEManager.this) {
         if (mIsReceiving) {
            GlobalData.getInstance().getContext().unregisterReceiver(mGattUpdateReceiver);
            mIsReceiving = false;
            closeGatt();
         }
      }
   }




   /**
    * After GATT_TIMEOUT, fetches the shared GATT from BluetoothLeService on the handler thread.
    * When it is null, the receiver is unregistered again, so registerReceiver must be called later
    * to retry. Otherwise service discovery starts, and its result reaches listeners through
    * onServicesDiscovered once the services-discovered broadcast arrives.
    */
   private void createGatt() {
      GlobalData.getInstance().getHandler().postDelayed(new Runnable() {
         @Override
         public void run() {
            mGatt = BluetoothLeService.getBtGatt();
            if (mGatt == null) {
               // unregister all receivers
               unregisterReceiver();
            } else {
               mGatt.discoverServices();
            }
         }
      }, GATT_TIMEOUT);
   }


   /**
    * Only drops this class's reference; the connection object itself is neither disconnected nor
    * closed here.
    */
   private void closeGatt() {
      // clear the gatt reference on the handler thread
      GlobalData.getInstance().getHandler().post(new Runnable() {
         @Override
         public void run() {
            if (mGatt != null) {
               mGatt = null;
            }
         }
      });
   }




   /**
    * The device's reply reaches listeners as onSetAutocleanEnableCmdComplete, with true on an
    * accepted acknowledgement and false on an error acknowledgement.
    */
   public void setAutocleanEnabled(boolean enable) {
      BTCommand cmd = new BTCommand(BTCommand.CommandType.Autoclean_Enable, enable ? BTCommand.ARGS.ON : BTCommand.ARGS.OFF);
      writePacket(cmd.getBytes(), BTCommand.UUID);
   }




   /**
    * Also called automatically from onDataReceived when the device reports an error for this
    * command.
    */
   public void quitRcMode() {
      writePacket(new BTCommand(BTCommand.CommandType.Quite_RC_mode).getBytes(), BTCommand.UUID);
   }


   /**
    * Confirmed to listeners through onTurnOnCmdComplete when the device acknowledges without
    * error.
    */
   public void turnOnRobot() {
      byte[] packet = new BTCommand(BTCommand.CommandType.Startup_dolphin).getBytes();
      Log.d("", "Turning on");
      writePacket(packet, BTCommand.UUID);
   }


   /**
    * Confirmed to listeners through onTurnOffCmdComplete when the device acknowledges without
    * error.
    */
   public void turnOffRobot() {
      byte[] packet = new BTCommand(BTCommand.CommandType.Shutdown_dolphin).getBytes();
      Log.d("", "Turning off");
      writePacket(packet, BTCommand.UUID);
   }




   /**
    * Confirmed to listeners through onResetDolphinCmdComplete when the device acknowledges without
    * error.
    */
   public void resetRobot() {
      byte[] packet = new BTCommand(BTCommand.CommandType.Reset_Dolphin).getBytes();
      writePacket(packet, BTCommand.UUID);
   }




   /**
    * Encodes each axis as one sign-magnitude value and sends it through the joystick write path.
    * Positive values and zero pass through unchanged.
    */
   public void sendJoystickCommand(int direction, int turn) {
      // negative values are sent as magnitude with the high bit set
      int drCmd = direction;
      int turnCmd = turn;
      if (direction < 0) {
         // Example: direction -20 becomes 20 | 128 = 148 (0x94), while +20 stays 20. Magnitudes
         // above 127 would overlap the sign bit.
         drCmd = Math.abs(direction) | (1 << 7);
      }
      if (turn < 0) {
         turnCmd = Math.abs(turn) | (1 << 7);
      }

      byte[] packet = BTCommand.getJoystickCommand(drCmd, turnCmd).getBytes();
      writePacketJoyStick(packet, BTCommand.UUID);
   }


   /**
    * The message is read as hexadecimal and forwarded as its decimal string, so "1F" becomes 31
    * and is sent as "31". A string that is not valid hex throws NumberFormatException before
    * anything is sent.
    */
   public void sendLedState(String message) {

      int value = Integer.parseInt(message, 16);
      message = value + "";
      byte[] packet = BTCommand.getLedsCommand(message).getBytes();


      Log.e(TAG, "sending led command: " + value + " packet=" + DolphinData.toString(packet));
      writePacket(packet, BTCommand.UUID);
   }

   /**
    * Reply arrives through onGetDelayTime as an Integer.
    */
   public void getDelayTime() {
      byte[] packet = new ConfigParamsRead(ConfigParamsRead.CommandType.delay_time).getBytes();
      writePacket(packet, ConfigParamsRead.UUID);
   }

   /**
    * Reply arrives through onGetWeeklyProgram as WeeklyTimerData.
    */
   public void getWeeklyProgram() {
      byte[] packet = new ConfigParamsRead(ConfigParamsRead.CommandType.Weekly_Program).getBytes();
      writePacket(packet, ConfigParamsRead.UUID);
   }

   /**
    * Reply arrives through onGetWeeklyRepeat as a Boolean.
    */
   public void getWeeklyRepeat() {
      byte[] packet = new ConfigParamsRead(ConfigParamsRead.CommandType.repeat_weekly_scheduler_flag).getBytes();
      Log.e(TAG, "sending command: getWeeklyRepeat packet=" + DolphinData.toString(packet));
      writePacket(packet, ConfigParamsRead.UUID);
   }

   /**
    * Reply arrives through onGetPsState.
    */
   public void getPsState() {

      byte[] packet = new ConfigParamsRead(ConfigParamsRead.CommandType.PS_State).getBytes();
      writePacket(packet, ConfigParamsRead.UUID);

   }

   /**
    * Reply arrives through onGetEnabledFeatures as an untyped object.
    */
   public void getEnabledFeatures() {

      byte[] packet = new ConfigParamsRead(ConfigParamsRead.CommandType.Feature_Enable_OR_Disable).getBytes();
      writePacket(packet, ConfigParamsRead.UUID);

   }

   /**
    * Reply arrives through onGetOwner.
    */
   public void getOwnerOfWeeklyTimer() {

      byte[] packet = new ConfigParamsRead(ConfigParamsRead.CommandType.Owner_of_Weekly_Timer_and_Delay).getBytes();
      writePacket(packet, ConfigParamsRead.UUID);

   }

   /**
    * The cycle time is obtained from the internal-parameter read, which this method always issues.
    */
   public void getCicleTime() {
      Log.e("", "REQUEST OF 128 FROM getCicleTime");
      readInternalParams();
   }

   /**
    * Issues the internal-parameter read only while DolphinDataManager's 128 check is enabled;
    * otherwise the call sends nothing.
    */
   public void getCleanMode() {
      Log.e("", "REQUEST OF 128 FROM getCleanMode");
      if (DolphinDataManager.getInstance().isCheck128()) {
         readInternalParams();

      }
   }

   /**
    * Every mode except floor_only is written as one Working_Clean_Mode value equal to the mode's
    * CODE. floor_only is sent instead as a climbing-wall-time write with the fixed value 234, so
    * its acknowledgement reaches listeners as onSetClimbingWallTime rather than
    * onSetCleanModeComplete.
    */
   public void setCleanMode(ConfigParamsRead.CleanMode mode) {

      if (mode != ConfigParamsRead.CleanMode.floor_only) {
         int[] values = new int[1];
         values[0] = mode.CODE;
         byte[] packet = new ConfigParamsWrite(values, ConfigParamsWrite.CommandType.Working_Clean_Mode).getBytes();
         Log.e(TAG, "sending command: setCleanMode packet=" + DolphinData.toString(packet));
         writePacket(packet, ConfigParamsWrite.UUID);
      } else {
         setClimbingWallTime(234);
      }
   }

   /**
    * Builds a three-value feature write in which only values[1] carries flags. Bit 0 is always
    * set. Example: wifi = true and foreignObjectMode = false give 1 | 2 = 3; both true give 1 | 2
    * | 8 = 11.
    */
   public void enableBasicFeatures(boolean wifi, boolean foreignObjectMode) {
      int[] values = new int[3];
      values[0] = 0;
      values[1] = 0;
      values[2] = 0;


      // bit 0 bluetooth
      values[1] = values[1] | (1);

      // bit 1 wifi
      if (wifi) {
         values[1] = values[1] | (1 << 1);
      }

      // bit 3 foreign object mode
      if (foreignObjectMode) {
         values[1] = values[1] | (1 << 3);
      }
      byte[] packet = new ConfigParamsWrite(values, ConfigParamsWrite.CommandType.Feature_Enable_OR_Disable).getBytes();
      Log.e(TAG, "sending command: enableFeaturesOnPS packet=" + DolphinData.toString(packet));
      writePacket(packet, ConfigParamsWrite.UUID);
   }

   /**
    * Two-value feature write. Bit 0 of values[1] is always set, and autoFau adds bit 3, so true
    * sends 9 and false sends 1.
    */
   public void enableCycleFeature(boolean autoFau) {
      int[] values = new int[2];
      values[0] = 0;
      values[1] = 0;


      // bit 0 bluetooth
      values[1] = values[1] | (1);

      // bit 3
      if (autoFau) {
         values[1] = values[1] | (1 << 3);
      }

      byte[] packet = new ConfigParamsWrite(values, ConfigParamsWrite.CommandType.Feature_Enable_OR_Disable).getBytes();
      Log.e(TAG, "sending command: enableFeaturesOnPS packet=" + DolphinData.toString(packet));
      writePacket(packet, ConfigParamsWrite.UUID);
   }

   /**
    * Four-value feature write with the flags in values[1]. Example: delayMode and lowVoltage true
    * with wallMode false give 1 | 4 | 8 = 13.
    */
   public void enableFeaturesOnPS(boolean delayMode, boolean wallMode, boolean lowVoltage) {
      int[] values = new int[4];
      values[0] = 0;
      values[1] = 0;
      values[2] = 0;
      values[3] = 0;


      // bit 0 bluetooth
      values[1] = values[1] | (1);

      // bit 1 wall mode
      if (wallMode) {
         values[1] = values[1] | (1 << 1);
      }


      // bit 2 delay mode
      if (delayMode) {
         values[1] = values[1] | (1 << 2);
      }

      // bit 3 low voltage
      if (lowVoltage) {
         values[1] = values[1] | (1 << 3);
      }


      byte[] packet = new ConfigParamsWrite(values, ConfigParamsWrite.CommandType.Feature_Enable_OR_Disable).getBytes();
      Log.e(TAG, "sending command: enableFeaturesOnPS packet=" + DolphinData.toString(packet));
      writePacket(packet, ConfigParamsWrite.UUID);
   }


   /**
    * The time is sent as a single value with no range check; it is confirmed to listeners through
    * onSetClimbingWallTime.
    */
   public void setClimbingWallTime(int time) {

      int[] values = new int[1];
      values[0] = time;

      byte[] packet = new ConfigParamsWrite(values, ConfigParamsWrite.CommandType.climbing_wall_time).getBytes();
      writePacket(packet, ConfigParamsWrite.UUID);
   }


   /**
    * The values array is sized from weeklyTimerData.size(), which must equal the number of days 0
    * to 6 that return a non-null time. If more days than that have a time, writing past the end
    * throws; if fewer, the trailing entries are sent as zeros.
    */
   public void setWeeklyProgram(WeeklyTimerData weeklyTimerData) {

      // each scheduled day is sent as day, hour, minute
      int[] values = new int[weeklyTimerData.size() * 3];
      int index = 0;
      // Example: day 1 at 08:30 and day 3 at 19:00 produce {1, 8, 30, 3, 19, 0}, with each
      // scheduled day taking three slots.
      for (int i = 0; i < 7; i++) {
         Time time = weeklyTimerData.getDayTime(i);
         if (time != null) {
            values[index++] = i;
            values[index++] = time.getHour();
            values[index++] = time.getMinute();
         }
      }

      byte[] packet = new ConfigParamsWrite(values, ConfigParamsWrite.CommandType.Weekly_Program).getBytes();
      Log.e(TAG, "sending command: setWeeklyProgram packet=" + DolphinData.toString(packet));
      writePacket(packet, ConfigParamsWrite.UUID);
   }

   public void setRTC() {


      setRTC(false);
   }

   /**
    * Same as setRTC(rightNow, false).
    */
   public void setRTC(boolean rightNow) {
      setRTC(rightNow, false);
   }

   /**
    * Sends the phone's current local day, hour and minute as the device clock. Seconds are not
    * sent, and the boolean arguments do not change the packet.
    */
   public void setRTC(boolean rightNow, boolean signal) {

      int[] values = new int[3];


      // Calendar's day-of-week numbering is converted to the device's day numbering by
      // WeeklyTimerData. The hour uses the 24-hour clock, so 2:05 pm is sent as hour 14, minute 5.
      Calendar calendar = Calendar.getInstance();
      int day = WeeklyTimerData.getDeviceDayFromCalendarDayOfTheWeek(calendar.get(Calendar.DAY_OF_WEEK));
      int hour = calendar.get(Calendar.HOUR_OF_DAY);
      int minute = calendar.get(Calendar.MINUTE);


      values[0] = day;
      values[1] = hour;
      values[2] = minute;


      byte[] packet = new ConfigParamsWrite(values, ConfigParamsWrite.CommandType.RTC).getBytes();
      Log.e(TAG, "sending command: setRTC packet=" + DolphinData.toString(packet));
      writePacket(packet, ConfigParamsWrite.UUID);
   }


   /**
    * The flag is encoded as a single value, 1 for repeat and 0 otherwise.
    */
   public void setWeeklyRepeat(boolean repeat) {
      int[] values = new int[1];
      values[0] = repeat ? 1 : 0;
      Log.d("", "setWeeklyRepeat = " + repeat + "   " + values[0]);
      byte[] packet = new ConfigParamsWrite(values, ConfigParamsWrite.CommandType.repeat_weekly_scheduler_flag).getBytes();
      Log.e(TAG, "sending command: setWeeklyRepeat packet=" + DolphinData.toString(packet));
      writePacket(packet, ConfigParamsWrite.UUID);
   }


   /**
    * Minutes are written unchanged as one value.
    */
   public void setDelayTime(int minutes) {

      int[] values = new int[1];
      values[0] = minutes;


      byte[] packet = new ConfigParamsWrite(values, ConfigParamsWrite.CommandType.delay_mode_time).getBytes();
      Log.e(TAG, "sending command: setDelayTime packet=" + DolphinData.toString(packet));
      writePacket(packet, ConfigParamsWrite.UUID);
   }

   /**
    * The device takes the cycle time in six-minute units, and integer division truncates: 60
    * minutes sends 10, and 125 minutes sends 20 (120 minutes).
    */
   public void setCicleTime(int minutes) {

      int[] values = new int[1];
      values[0] = minutes / 6;


      byte[] packet = new ConfigParamsWrite(values, ConfigParamsWrite.CommandType.cycle_time).getBytes();
      Log.e(TAG, "sending command: setCicleTime packet=" + DolphinData.toString(packet));
      writePacket(packet, ConfigParamsWrite.UUID);
   }


   /**
    * Asks BluetoothLeService for a remote RSSI read. The value comes back only through the
    * ACTION_RSSI_READ broadcast and then onRssiRead on each listener, since this method returns
    * false on every path.
    */
   public boolean readRemoteRssi() {
      if (mGatt == null) {
         try {
            synchronized (this) {
               // Gives a pending createGatt up to GATT_TIMEOUT to set mGatt. Object.wait requires
               // the monitor, hence the synchronized block, and the wait releases that monitor
               // while it waits.
               wait(GATT_TIMEOUT);
            }
         } catch (InterruptedException e) {
            e.printStackTrace();
         }
      }

      if (mGatt == null) {
         Log.e(TAG, "writePacket error: mGatt not ready");
         return false;
      }

      BluetoothLeService bluetoothLeService = BluetoothLeService.getInstance();
      if (bluetoothLeService == null) {
         Log.e(TAG, "writePacket error: BluetoothLeService is not initialized");
         return false;
      }

      bluetoothLeService.readRemoteRssi();
      bluetoothLeService.waitIdle(GATT_TIMEOUT);

      return false;
   }

   /**
    * Reply arrives through onGetStatusRead.
    */
   public void getStatusRead() {

      byte[] packet = new GetStatusRead().getBytes();
      Log.e(TAG, "sending command: getStatusRead!! packet=" + DolphinData.toString(packet));
      writePacket(packet, GetStatusRead.UUID);
   }

   /**
    * Resets DolphinDataManager's offline-read flag and clears the shared ParametersData before
    * requesting the internal parameters. Error replies are counted by mInternalParamsReadRetry in
    * onDataReceived.
    */
   public void readInternalParams() {
      DolphinDataManager.getInstance().setReading128FromOffLine(false);
      LogUtil.e("REQUEST OF 128");
      ParametersData.getInstance().clear();
      byte[] packet = new InternalParamsRead().getBytes();
      Log.e(TAG, "sending command: readInternalParams packet=" + DolphinData.toString(packet));
      writePacket(packet, InternalParamsRead.UUID);
   }

   /**
    * Reply arrives through onGetFW_Version as a String.
    */
   public void getFW_Version() {
      byte[] packet = new ConfigParamsRead(ConfigParamsRead.CommandType.FW_version).getBytes();
      Log.e(TAG, "sending command: getFW_Version packet=" + DolphinData.toString(packet));
      writePacket(packet, ConfigParamsRead.UUID);
   }

   /**
    * Reply arrives through onGetSelfTestAcknowledge on success and through
    * onGetSelfTestAcknowledgeFailed on an error acknowledgement.
    */
   public void runCardTest(BTCommand.ARGS arg) {
      writePacket(new BTCommand(BTCommand.CommandType.Card_Test, arg).getBytes(), BTCommand.UUID);
   }

}

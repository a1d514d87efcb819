/*
 * Routes broadcasts for the PBX screen by their action. A server response (ACTION_GSLMESSAGE)
 * carries JSON whose sequence number does two jobs: it picks the pending timeout to cancel and it
 * picks the request parameters kept by the voip service. The request's method then selects a
 * handler for login, update, page events, number paging, presence or extension paging. Handlers
 * write their results into the shared DraredexHelper preferences, commit them and refresh the
 * activity's views. Any exception in that handling only dismisses the progress indicator. The
 * other actions trigger view refreshes, presence requests or menu navigation on the activity.
 */
package com.draredex.goongoon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class PbxBroadcastReceiver extends BroadcastReceiver {
    final PbxActivity activity;

    PbxBroadcastReceiver(PbxActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        activity.helper.logDebug("found message from broadcastwith pbx service" + intent.getAction());
        // Actions are compared case-insensitively against string resources. A broadcast with no
        // action throws here, outside the try.
        if (intent.getAction().equalsIgnoreCase(activity.getString(R.string.ACTION_GSLMESSAGE))) {
            try {
                // data is the raw JSON response. mseq is its sequence number, which keys both the
                // pending timeout and the stored request parameters.
                String data = intent.getExtras().getString(activity.getString(R.string.GSLMESSAGE));
                String mseq = activity.helper.getJsonString(data, activity.getString(R.string.MSEQ));
                // A failure while cancelling is swallowed, so the response is still handled below.
                try {
                    // cancel the pending timeout for this request
                    Runnable r = activity.pendingRequests.get(mseq);
                    activity.helper.logDebug("got broadcast emssage" + mseq);
                    // sending is cleared for each response that reaches here, before its method is
                    // known.
                    activity.sending = false;
                    activity.handler.removeCallbacks(r);
                } catch (Exception e) {

                }
                // If no parameters or no method are found for mseq, the null dereference ends in
                // the outer catch, which only dismisses progress.
                HashMap<String, String> params = activity.voip.getRequestedParameters(mseq);
                String method = params.get(activity.getString(R.string.METHOD));
                // Login response: progress is dismissed first, whatever the result code.
                if (method.equalsIgnoreCase(activity.getString(R.string.MLogin))) {
                    activity.helper.logDebug("got Login response");
                    activity.dismissProgress();

                    String rescode = activity.helper.getJsonString(data, activity.getString(R.string.MResCode));
                    // On success, account fields from the response are copied into preferences in
                    // two commits, the service is marked as activated, and contact syncing starts.
                    if (rescode.equalsIgnoreCase(activity.getString(R.string.Res_Ok))) {
                        activity.pbxReady = true;
                        String auth_id = activity.helper.getJsonString(data, activity.getString(R.string.Auth_User));
                        String password = activity.helper.getJsonString(data, activity.getString(R.string.AuthPass));
                        String authPin = activity.helper.getJsonString(data, activity.getString(R.string.AuthPIN));

                        String sync = activity.helper.getJsonString(data, activity.getString(R.string.btn));
                        String phone = activity.helper.getJsonString(data, activity.getString(R.string.fregistered_number));
                        String cname = activity.helper.getJsonString(data, activity.getString(R.string.fcname));
                        String incoming = activity.helper.getJsonString(data, activity.getString(R.string.fDND));

                        // The server's DND value is stored inverted as the incoming-calls toggle:
                        // "Y" gives false, anything else (including empty) gives true. The raw
                        // value goes under the "val"-prefixed key that ExtensionSpinnerListener
                        // compares against.
                        DraredexHelper.prefsEditor.putBoolean(activity.getString(R.string.chkIncoming), incoming.equalsIgnoreCase("Y") ? false : true);
                        DraredexHelper.prefsEditor.putString("val"+activity.getString(R.string.chkIncoming), incoming);

                        DraredexHelper.prefsEditor.putString(activity.getString(R.string.verified_name), cname);
                        DraredexHelper.prefsEditor.putString(activity.getString(R.string.puser_name), auth_id);
                        DraredexHelper.prefsEditor.commit();


                        activity.helper.logDebugWithTag("ppin received", "balance");
                        activity.helper.logDebugWithTag("ppass received", "balance");

                        // The PIN and password are stored as encryptField output; the other fields
                        // are stored as received.
                        DraredexHelper.prefsEditor.putString(activity.getString(R.string.pauth_id), activity.helper.encryptField(authPin));
                        DraredexHelper.prefsEditor.putString(activity.getString(R.string.ppassword), activity.helper.encryptField(password));
                        DraredexHelper.prefsEditor.putString(activity.getString(R.string.btn), sync);
                        DraredexHelper.prefsEditor.putString(activity.getString(R.string.verified_num), phone);
                        // serverVerified is only ever set here, never cleared, so an empty phone
                        // leaves any earlier value in place.
                        if (!phone.equalsIgnoreCase("")) {
                            DraredexHelper.prefsEditor.putBoolean("serverVerified", true);
                        }

                        DraredexHelper.prefsEditor.putBoolean(activity.getString(R.string.PBXACTIVATED), true);
                        // Copies the request's fPushId parameter under the "last"-prefixed
                        // GCMSTOREDSERVER key and sets the GCMSTOREDSERVER flag.
                        DraredexHelper.prefsEditor.putString("last" + activity.getString(R.string.GCMSTOREDSERVER), params.get(activity.getString(R.string.fPushId)));
                        DraredexHelper.prefsEditor.putBoolean(activity.getString(R.string.GCMSTOREDSERVER), true);
                        DraredexHelper.prefsEditor.commit();

                        // The activation flag is also set on the service instance.
                        // ActionPbxBrandUpdate is then broadcast to any receivers registered for
                        // it.
                        activity.voip.isPbxActivated = true;
                        Intent i = new Intent(context.getString(R.string.ActionPbxBrandUpdate));
                        activity.sendBroadcast(i);
                        activity.helper.logDebugWithTag("Login Response received ", "SQL");



                        // setupScreen runs with pbxReady already true. Contact sync then starts,
                        // and the first number-list page is requested with an empty index.
                        activity.setupScreen();
                        activity.voip.startContactSyncService();
                        activity.helper.logDebugWithTag("requesting contact data from login response", "CONTACT");
                        activity.voip.getNumberList("");

                        // A non-empty pendingName or pendingPhone on the activity is sent now that
                        // login succeeded. Neither field may be null, or the outer catch runs.
                        if (!activity.pendingName.equalsIgnoreCase("")) {
                            activity.updateName(activity.pendingName,true);
                        }
                        if (!activity.pendingPhone.equalsIgnoreCase("")) {
                            activity.sendRegisteredNumber(activity.pendingPhone);
                        }
                    } else if (rescode.equalsIgnoreCase(activity.getString(R.string.Res_NotFound))) {
                        activity.helper.getJsonString(data, activity.getString(R.string.RES_MSG));
                        // Not found: unless the request parameters contain create_account, the
                        // screen is set up as ready; with create_account, nothing further happens.
                        if (!params.containsKey("create_account")) {
                            activity.pbxReady = true;
                            activity.setupScreen();
                        }
                    } else {
                        // Any other result code shows the server's message.
                        String msg = activity.helper.getJsonString(data, activity.getString(R.string.RES_MSG));
                        activity.showError(msg);
                    }
                } else if (method.equalsIgnoreCase(activity.getString(R.string.MUpdate))) {
                    // Update response: the first matching request parameter decides what was
                    // updated, checked in this order: registered number, name, contact phone, DND.
                    activity.helper.logDebug("got Update response");
                    activity.helper.logDebug("data " + data);
                    activity.dismissProgress();
                    String rescode = activity.helper.getJsonString(data, activity.getString(R.string.MResCode));
                    if (rescode.equalsIgnoreCase(activity.getString(R.string.Res_Ok))) {
                        // A non-empty number is recorded under the literal "Verified_Num" key. The
                        // message shows the locally stored "localno" preference, not the number
                        // from the request.
                        if (params.containsKey(activity.getString(R.string.fregistered_number))) {
                            String number = params.get(activity.getString(R.string.fregistered_number));
                            if (!number.equalsIgnoreCase("")) {
                                DraredexHelper.prefsEditor.putString("Verified_Num", number);
                                DraredexHelper.prefsEditor.putBoolean("serverVerified", true);
                                DraredexHelper.prefsEditor.commit();
                                String localno = DraredexHelper.prefs.getString("localno", "");
                                activity.showError("Your Phone number : " + localno + " is verified now");
                                activity.fillProfile();
                                activity.updateVerifyViews();
                            }

                        } else if (params.containsKey(activity.getString(R.string.fcname))) {
                            String cname = params.get(activity.getString(R.string.fcname));
                            if (!cname.equalsIgnoreCase("") ) {
                                activity.helper.logDebug("verified name success "+cname);
                                // The confirmed name goes under the literal key "Verified_name",
                                // and ActionPbxBrandUpdate is broadcast after the profile refresh.
                                DraredexHelper.prefsEditor.putString("Verified_name", cname);
                                DraredexHelper.prefsEditor.commit();
                                activity.fillProfile();
                                Intent i = new Intent(context.getString(R.string.ActionPbxBrandUpdate));
                                activity.sendBroadcast(i);
                            }
                        } else if (params.containsKey(activity.getString(R.string.fcontact_phone))) {
                            String phone_number = params.get(activity.getString(R.string.fcontact_phone));
                            if (!phone_number.equalsIgnoreCase("")) {
                                activity.fillProfile();
                                activity.showError(activity.getString(R.string.SUCCESSFUL_EXTENSION));

                            }

                        } else if (params.containsKey(activity.getString(R.string.fDND))) {
                            String incoming = params.get(activity.getString(R.string.fDND));

                            // Only "N" turns the incoming toggle on; "Y", "F" or empty turn it
                            // off. The raw value is kept for the spinner comparison.
                            DraredexHelper.prefsEditor.putBoolean(activity.getString(R.string.chkIncoming), incoming.equalsIgnoreCase("N") ? true : false);
                            DraredexHelper.prefsEditor.putString("val"+activity.getString(R.string.chkIncoming), incoming);
                            activity.helper.logDebugWithTag("SETTING VALUE FROM RESPONSE " + incoming, "SETTINGLIST");
                            DraredexHelper.prefsEditor.commit();
                            activity.fillProfile();

                        }
                        // updateVerifyViews runs after every successful update, whichever
                        // parameter matched, including none.
                        activity.updateVerifyViews();
                    } else if (rescode.equalsIgnoreCase(activity.getString(R.string.Res_NotFound))) {
                        // A not-found answer to a number update still marks the number as
                        // verified. For a DND update, the requested value is applied as if it had
                        // succeeded.
                        if (params.containsKey(activity.getString(R.string.fregistered_number))) {
                            DraredexHelper.prefsEditor.putBoolean("serverVerified", true);
                            DraredexHelper.prefsEditor.commit();
                        } else if (params.containsKey(activity.getString(R.string.fDND))) {
                            String incoming = params.get(activity.getString(R.string.fDND));
                            DraredexHelper.prefsEditor.putBoolean(activity.getString(R.string.chkIncoming), incoming.equalsIgnoreCase("N") ? true : false);
                            DraredexHelper.prefsEditor.putString("val"+activity.getString(R.string.chkIncoming), incoming);
                            DraredexHelper.prefsEditor.commit();
                            activity.fillProfile();

                        } else {
                            // For other updates, the server message is shown unless the request
                            // carried rIgnore.
                            String msg = activity.helper.getJsonString(data, activity.getString(R.string.RES_MSG));
                            if (params.containsKey(activity.getString(R.string.fDND))) {
                                activity.fillProfile();
                            }
                            if (!params.containsKey(activity.getString(R.string.rIgnore))) {
                                activity.showError(msg);
                            }
                        }


                    } else {
                        // Result codes other than OK and NotFound show the server message.
                        String msg = activity.helper.getJsonString(data, activity.getString(R.string.RES_MSG));
                        activity.showError(msg);
                    }

                } else if (method.equalsIgnoreCase(activity.getString(R.string.MPAGE))) {
                    // Page events: the request's EVENT parameter picks add, delete or edit.
                    // fSilent in the request suppresses the messages and, for add, the local
                    // insert.
                    activity.helper.logDebug("got Update response");
                    activity.helper.logDebug("data " + data);
                    activity.dismissProgress();
                    String rescode = activity.helper.getJsonString(data, activity.getString(R.string.MResCode));
                    String event = params.get(activity.getString(R.string.EVENT));
                    boolean silent = false;
                    if (params.containsKey(activity.getString(R.string.fSilent))) {
                        silent = true;
                    }

                    // OK and NotFound are both handled as success, so the local friend table is
                    // changed in either case.
                    if (rescode.equalsIgnoreCase(activity.getString(R.string.Res_Ok)) || rescode.equalsIgnoreCase(activity.getString(R.string.Res_NotFound))) {
                        String msg = activity.helper.getJsonString(data, activity.getString(R.string.RES_MSG));
                        if (event.equalsIgnoreCase(activity.getString(R.string.MADD))) {
                            if (!silent) {
                                String cell_number = activity.helper.getJsonString(data, activity.getString(R.string.rCell_number));
                                String userid = activity.helper.getJsonString(data, activity.getString(R.string.rUserid));

                                // Nothing is inserted when the response carries no user id.
                                if (!userid.equalsIgnoreCase("")) {
                                    String nick = "";

                                    if (params.containsKey(activity.getString(R.string.fNick))) {
                                        nick = params.get(activity.getString(R.string.fNick));
                                    }
                                    String name = activity.helper.getJsonString(data, activity.getString(R.string.CName));
                                    activity.helper.getJsonString(data, activity.getString(R.string.rApproved));
                                    // Builds one row in the same key layout the extension-list
                                    // handler below uses: uid from getUserSuffix, fid the server
                                    // user id, approve "Y" only if the request carried fApprove,
                                    // and fav and config empty.
                                    HashMap<String, String> extensionData = new HashMap<>();
                                    extensionData.put("uid", activity.helper.getUserSuffix());
                                    extensionData.put("fid", userid);
                                    extensionData.put("name", name);
                                    extensionData.put("cell", cell_number);
                                    extensionData.put("nick", nick);
                                    if (params.containsKey(activity.getString(R.string.fApprove))) {
                                        extensionData.put("approve", "Y");
                                    } else {
                                        extensionData.put("approve", "");
                                    }
                                    extensionData.put("fav", "");
                                    extensionData.put("config", "");
                                    ArrayList<HashMap<String, String>> extensionsList = new ArrayList<HashMap<String, String>>();
                                    extensionsList.add(extensionData);
                                    activity.helper.logDebugWithTag("friends adding " + extensionData.toString(), "friends");
                                    activity.helper.insertFriends(extensionsList);
                                    activity.loadExtensions();
                                }
                            }
                        } else if (event.equalsIgnoreCase(activity.getString(R.string.MDEL))) {
                            // Delete removes the friend whose id matches the request's fExtn
                            // parameter, then reloads extensions.
                            String extension = params.get(activity.getString(R.string.fExtn));
                            activity.helper.deleteFriendById(extension);
                            activity.loadExtensions();
                        } else if (event.equalsIgnoreCase(activity.getString(R.string.MEDIT))) {
                            // Edit writes the request's nick into the nick column of the row for
                            // fExtn, then reloads extensions.
                            String extension = params.get(activity.getString(R.string.fExtn));
                            String nick = params.get(activity.getString(R.string.fNick));
                            List<String> exData = new ArrayList<>();
                            // quotes are doubled so the nick stays inside the SQL literal
                            exData.add(activity.getString(R.string.dbColNick) + " = '" + String.valueOf(nick).replace("'", "''") + "'");
                            activity.helper.updateFriends(extension, exData);
                            activity.loadExtensions();
                        }

                        // Approve events never show the message; other events show it unless the
                        // request was silent.
                        if (!event.equalsIgnoreCase(activity.getString(R.string.MAPPROVE))) {
                            if (!silent) {
                                activity.showError(msg);
                            }
                        }

                    } else {
                        // Failures follow the same message rule as success: shown unless the event
                        // is approve or the request was silent.
                        String msg = activity.helper.getJsonString(data, activity.getString(R.string.RES_MSG));
                        if (!event.equalsIgnoreCase(activity.getString(R.string.MAPPROVE))) {
                            if (!silent) {
                                activity.showError(msg);
                            }
                        }
                    }

                }
                else if(method.equalsIgnoreCase(activity.getString(R.string.MGETNUMBER))) {
                    // Number-list paging: silent requests are ignored. Otherwise a non-empty
                    // fNextIndex requests the next page through requestContacts, and progress is
                    // dismissed only when the last page or an error arrives.
                    if(params.containsKey(activity.getString(R.string.fSilent))) {

                    } else {
                        activity.helper.logDebugWithTag("data " + data,"CONTACT");
                        String rescode = activity.helper.getJsonString(data, activity.getString(R.string.MResCode));
                        if (rescode.equalsIgnoreCase(activity.getString(R.string.Res_Ok))) {
                            activity.helper.logDebugWithTag("got Update response res ok","CONTACT");
                            String nextIndex = activity.helper.getJsonString(data, activity.getString(R.string.fNextIndex));
                            if (!nextIndex.equalsIgnoreCase("")) {
                                activity.helper.logDebugWithTag("requesting next value " + nextIndex,"CONTACT");
                                activity.requestContacts(nextIndex);
                            } else {
                                activity.dismissProgress();
                            }

                        } else if (rescode.equalsIgnoreCase(activity.getString(R.string.Res_NotFound))) {
                            activity.dismissProgress();
                        } else {
                            String msg = activity.helper.getJsonString(data, activity.getString(R.string.RES_MSG));
                            activity.showError(msg);
                            activity.dismissProgress();
                        }
                    }
                }
                else if(method.equalsIgnoreCase(activity.getString(R.string.MPresence))) {
                    // Presence: only an OK response is handled, passing the data and count strings
                    // to processExtensionData; other codes do nothing.
                    activity.helper.logDebugWithTag("data " + data,"PRESENCE");
                    String rescode = activity.helper.getJsonString(data, activity.getString(R.string.MResCode));
                    if(rescode.equalsIgnoreCase(activity.getString(R.string.Res_Ok))) {
                        String count = activity.helper.getJsonString(data, activity.getString(R.string.rCount));
                        String extdata = activity.helper.getJsonString(data, activity.getString(R.string.rData));
                        activity.processExtensionData(extdata, count);
                    }
                }
                else if (method.equalsIgnoreCase(activity.getString(R.string.MGETEXTENSION))) {
                    if(params.containsKey(activity.getString(R.string.fSilent))) {

                    } else {
                        activity.helper.logDebugWithTag("got Update response", "SQL");
                        activity.helper.logDebug("data " + data);
                        String rescode = activity.helper.getJsonString(data, activity.getString(R.string.MResCode));
                        if (rescode.equalsIgnoreCase(activity.getString(R.string.Res_Ok))) {
                            activity.helper.logDebugWithTag("got Update response res ok", "SQL");
                            // Each page overwrites the cached extlist, so only the latest page's
                            // JSON is kept.
                            DraredexHelper.prefsEditor.putString(activity.getString(R.string.extlist), data);
                            DraredexHelper.prefsEditor.commit();
                            String nextIndex = activity.helper.getJsonString(data, activity.getString(R.string.fNextIndex));
                            ArrayList<HashMap<String, String>> extensionList = activity.helper.parseJsonList(data, "data");
                            ArrayList<HashMap<String, String>> insertList = new ArrayList<>();
                            for (int k = 0; k < extensionList.size(); k++) {
                                HashMap<String, String> extensionData = extensionList.get(k);
                                HashMap<String, String> extensionInsertData = new HashMap<>();

                                String cName = activity.helper.getMapValue(extensionData, R.string.fcname);
                                String cPhone = activity.helper.getMapValue(extensionData, R.string.rCell_number);
                                String cid = activity.helper.getMapValue(extensionData, R.string.rUserid);
                                String cNick = activity.helper.getMapValue(extensionData, R.string.rNick);
                                String cApproved = activity.helper.getMapValue(extensionData, R.string.rApproved);
                                String cOnline = activity.helper.getMapValue(extensionData, R.string.rPresence);

                                extensionInsertData.put("uid", activity.helper.getUserSuffix());
                                extensionInsertData.put("fid", cid);
                                extensionInsertData.put("name", cName);
                                extensionInsertData.put("cell", cPhone);
                                extensionInsertData.put("nick", cNick);
                                // approve is normalised to "Y" or empty: "y" becomes "Y", while
                                // "N" or "" becomes "".
                                extensionInsertData.put("approve", cApproved.equalsIgnoreCase("Y") ? "Y" : "");
                                extensionInsertData.put("fav", "");
                                extensionInsertData.put("config", "");
                                insertList.add(extensionInsertData);
                                // Presence is reduced to "0" or "1": only "0" stays 0, so "2" or
                                // an empty value becomes "1".
                                if(!cOnline.equalsIgnoreCase("0")) {
                                    cOnline = "1";
                                }

                                // The presence flag is stored in preferences keyed by the user id
                                // itself, and committed once per entry.
                                DraredexHelper.prefsEditor.putString(cid, cOnline);
                                activity.helper.logDebugWithTag("EXTENSION DATA SAVING " + cid + " : " + cOnline, "EXTSTATUS");
                                DraredexHelper.prefsEditor.commit();

                            }
                            // Rows are inserted only when the page has entries; loadExtensions and
                            // paging still run for an empty page.
                            if (insertList.size() > 0) {
                                activity.helper.logDebugWithTag("insert friend request", "SQL");
                                activity.helper.insertFriends(insertList);
                            }

                            activity.helper.logDebugWithTag("Construct list called from broadcast receiver", "SQL");
                            activity.loadExtensions();
                            // The next page is requested through sendExtensionData. Progress stays
                            // visible until a page without fNextIndex arrives.
                            if (!nextIndex.equalsIgnoreCase("")) {
                                activity.helper.logDebugWithTag("requesting next value " + nextIndex, "SQL");
                                activity.sendExtensionData(nextIndex);
                            } else {
                                activity.dismissProgress();
                            }

                        } else if (rescode.equalsIgnoreCase(activity.getString(R.string.Res_NotFound))) {
                            activity.dismissProgress();
                        } else {
                            String msg = activity.helper.getJsonString(data, activity.getString(R.string.RES_MSG));
                            activity.showError(msg);
                            activity.dismissProgress();
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception in response handling, such as a missing extra, a missing parameter
                // or a null string, ends here and only dismisses progress.
                activity.dismissProgress();
            }
        } else if (intent.getAction().equalsIgnoreCase(activity.getString(R.string.ACTION_SMS_VERIFIED))) {
            // SMS verification and NAT broadcasts do no parsing: they only refresh the verify
            // views or request presence.
            activity.updateVerifyViews();
        }
        else if(intent.getAction().equalsIgnoreCase(activity.getString(R.string.natbroadcast))) {
            activity.requestPresence();
        }
        else if(intent.getAction().equalsIgnoreCase(activity.getString(R.string.PBXTABCLICKED))) {
            // Closes the profile panel when the tab is clicked, but only if the panel exists and
            // is visible.
            if(activity.profileLayout != null) if(activity.profileLayout.getVisibility() == View.VISIBLE) activity.toggleProfile();
        }
        else if(intent.getAction().equalsIgnoreCase(activity.getString(R.string.PBXACTIONMENU))) {
            // The "menu" extra must be present, or equalsIgnoreCase throws, because this branch
            // has no try.
            String menu = intent.getExtras().getString("menu");
            // The menu extra is matched against menu resource strings; menu_validatephone matches
            // but does nothing here.
            if(menu.equalsIgnoreCase(activity.getString(R.string.MenuPhone))) {
                // Reads the device's contacts into the contact table, then syncs them from offset 0
                // with a page size of 50.
                activity.voip.createLocalContact();
            }
            else if(menu.equalsIgnoreCase(activity.getString(R.string.MenuName))) {
                activity.openChangeName();
            }
            else if(menu.equalsIgnoreCase(activity.getString(R.string.menu_Addextension))) {
                activity.openAddExtension();
            }
            else if(menu.equalsIgnoreCase(activity.getString(R.string.menu_validatephone))) {
            }
            else if(menu.equalsIgnoreCase(activity.getString(R.string.MenuHeader))) {
                activity.showProfile();
            }
            else if(menu.equalsIgnoreCase(activity.getString(R.string.MenuProfile))) {
                activity.toggleProfile();
            }
        }
        else if(intent.getAction().equalsIgnoreCase(activity.getString(R.string.registrationaction))) {
            // Registration broadcasts refresh the no-register views, and list-update broadcasts
            // reload the extension list.
            activity.refreshNoRegisterVisibility();
        }
        else if(intent.getAction().equalsIgnoreCase(activity.getString(R.string.updatepbxlist))) {
            activity.helper.logDebugWithTag("received broadcast for list update pbx","GCMPING");
            activity.loadExtensions();
        }
    }
}

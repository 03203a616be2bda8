/*
 * Runs the account sign-in overlay: it builds a username and password panel over the activity's
 * content, checks typed names against a remote endpoint, and then creates an account or logs in
 * with hashed passwords. Each network call runs on a new background thread and posts its result
 * back with runOnUiThread. Callbacks share state through static fields: the two action buttons,
 * the loggingIn mode, the server-returned pendingUsername and lastId, and the cancel flag. A name
 * check, which fills lastId and pendingUsername, is expected before the password form is used.
 * Password-reset requests go through Popup dialogs that share the caller's dialogCallbacks list.
 */
package org.obvibex.keyboard;

import app.util.AppUtils;
import static org.obvibex.keyboard.Keyboard.Companion;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.util.CountryLookup;
import app.util.Popup;

import org.obvibex.keyboardpro.R;

import static app.util.AppUtils.getAccountName;
import static app.util.AppUtils.log;
import static app.util.AppUtils.requestTwoPermissions;
import static app.util.AppUtils.sha1Hex;

/**
 * All members are static, so only one dialog's state exists at a time; opening a second overlay
 * reassigns the buttons and flags that the first overlay's listeners read.
 */
public class AccountManager2 {
    /**
     * Caller-supplied list of dismiss actions; showUsernameDialog adds cancelRunnable to it,
     * dismissDialog removes it, and every Popup here is handed the same list.
     */
    private static ArrayList<Runnable> dialogCallbacks;
    /**
     * Set from the fourth line of a refused login reply ("1" means true); it decides which branch
     * showResetPasswordDialog shows.
     */
    private static boolean hasRecoveryEmail = false;
    /**
     * Server's spelling of a free name from the last availability check; it is cleared when a new
     * check starts and is sent as the account name when creating.
     */
    private static String pendingUsername = "";
    /**
     * True while the password form is in log-in mode and false in create mode; updatePasswordState
     * reads it to decide which of the two buttons a valid password enables.
     */
    private static boolean loggingIn = false;
    /**
     * Shared by all listeners and background callbacks, which enable the button or grey it out;
     * grey text (130,130,130) marks the disabled state throughout.
     */
    private static Button logInButton;
    private static Button createAccountButton;
    /**
     * Set by dismissDialog and reset when the dialog opens; a login thread checks it after its
     * request returns and drops the result if the user cancelled meanwhile.
     */
    private static boolean loginCancelled = false;
    /**
     * Account id from the last name check or from a create retry; it is mixed into the id-keyed
     * password hash, so a name check must set it before a create or login request.
     */
    private static long lastId = 0L;

    /**
     * Kept so dismissDialog can remove exactly the runnable that showUsernameDialog added to
     * dialogCallbacks.
     */
    private static Runnable cancelRunnable;

    /**
     * Name the dialog was opened with, not the name being typed; the availability result compares
     * the server's spelling against it, ignoring case.
     */
    private static String username = "";

    /**
     * Hashes the password with a key made of the constant prefix plus the decimal id, so the same
     * password gives different hashes for ids 41 and 42; a hashing failure is reported as an "e"
     * event.
     */
    public static String hashPasswordForId(long id, String password) {
        try {
            return sha1Hex("HASH_SALT_PLACEHOLDER" + id, password);
        } catch (Exception e) {
            Companion.sendEvent("e", "Could not hash password: " + e.getMessage());
            return password;
        }
    }

        /**
         * Keys the hash by the username lowercased under the English locale, so the result does
         * not depend on the device language; "Anna" and "anna" give the same hash for the same
         * password.
         */
        public static String hashPassword(String username, String password) {
        try {
            return sha1Hex("HASH_SALT_PLACEHOLDER" + username.toLowerCase(Locale.ENGLISH), password);
        } catch (Exception e) {
            Companion.sendEvent("e", "Could not hash password: " + e.getMessage());
            return password;
        }
    }


    /**
     * Builds the overlay and wires its listeners; config runs after a successful create or login,
     * and cancel runs after dismissal. A non-empty nameToTry prefills the name field and opens the
     * log-in form right away.
     */
    public static void showUsernameDialog(final Activity activity, final Runnable config, final Runnable cancel, String nameToTry, ArrayList<Runnable> dialogCallbacks) {
        AccountManager2.username = nameToTry;
        log("Asking for username");
        // Reset here so a cancel left over from an earlier dialog does not make this dialog's
        // login discard its result.
        AccountManager2.loginCancelled = false;

        final LinearLayout passwordLayout = Companion.createRowLayout((Context) activity);
        final RelativeLayout layout2 = new RelativeLayout(activity);
        AccountManager2.dialogCallbacks = dialogCallbacks;
        // Registered in the shared list so outside code can close this overlay the same way the
        // Cancel button does.
        cancelRunnable = new Runnable() {
            public void run() {
                dismissDialog(activity, layout2, cancel);
            }
        };
        AccountManager2.dialogCallbacks.add(cancelRunnable);

        // A clickable full-screen overlay consumes touches, so views under the dimmed background
        // do not react while the panel is open.
        layout2.setClickable(true);

        RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layout2.setLayoutParams(params3);
        layout2.setBackgroundColor(Color.argb(150, 50, 50, 50));

        ((ViewGroup) ((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0)).addView(layout2);

        // Centered grey panel; its margins are percentages of the screen size, so the panel scales
        // with the display.
        LinearLayout layout3 = new LinearLayout(activity);
        layout3.setGravity(Gravity.CENTER);
        layout3.setOrientation(LinearLayout.HORIZONTAL);
        RelativeLayout.LayoutParams params4 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params4.addRule(RelativeLayout.CENTER_IN_PARENT);
        params4.setMargins(Companion.percentOfWidth(5), Companion.percentOfHeight(5), Companion.percentOfWidth(5), Companion.percentOfWidth(5));
        layout3.setLayoutParams(params4);
        layout3.setBackgroundColor(Color.argb(200, 220, 220, 220));

        layout3.setPadding(Companion.dpToPx(20),Companion.dpToPx(20),Companion.dpToPx(20),Companion.dpToPx(20));

        layout2.addView(layout3);

        LinearLayout layout4 = new LinearLayout(activity);
        layout4.setOrientation(LinearLayout.VERTICAL);
        layout4.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        layout3.addView(layout4);

        // The title changes as the steps change: enter username, create account, or log in.
        final TextView titleText = Companion.createScaledTextView((Context)activity, Companion.getStringResource(R.string.EnterUsername), 25);
        layout4.addView(titleText);

        final LinearLayout nameLayout = Companion.createRowLayout((Context)activity);

        final TextView messageTextView = Companion.createTextView((Context)activity, Companion.getStringResource(R.string.Name) + ":         ");
        messageTextView.setPadding(0, Companion.dpToPx(10),0,0);

        nameLayout.addView(messageTextView);
        nameLayout.setPadding(0, Companion.dpToPx(10), 0, Companion.dpToPx(10));

        final EditText userNameText = new EditText(activity);
        userNameText.setSingleLine();

        // Caps the name at 18 characters, whether typed or pasted.
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(18);
        userNameText.setFilters(filterArray);

        RelativeLayout.LayoutParams params5 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // resultText shows the availability verdict under the name field and starts out empty.
        final TextView resultText = Companion.createTextView((Context)activity, "Hi");
        resultText.setPadding(Companion.dpToPx(10), 0,0,0);
        resultText.setText("");


        userNameText.setLayoutParams(params5);
        // The text is set before the TextWatcher is attached further down, so this does not
        // trigger a name check; the preset-name branch below starts the check explicitly.
        userNameText.setText(nameToTry);

        LinearLayout subLayout = new LinearLayout(activity);
        subLayout.setOrientation(LinearLayout.VERTICAL);
        subLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        subLayout.addView(userNameText);
        subLayout.addView(resultText);
        nameLayout.addView(subLayout);

        layout4.addView(nameLayout);

        // passwordLayout stays hidden until one of the two action buttons is pressed once; both
        // click handlers use its visibility to tell the first press from the second.
        passwordLayout.setPadding(0, Companion.dpToPx(5), 0, Companion.dpToPx(5));

        final TextView passwordText = Companion.createTextView((Context)activity, Companion.getStringResource(R.string.Password) + ":   ");
        passwordText.setPadding(0, Companion.dpToPx(10),0,0);
        passwordLayout.addView(passwordText);

        final EditText passwordEditText = new EditText(activity);
        passwordEditText.setSingleLine();

        // Combining the text class with the password variation masks the typed characters.
        passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_VARIATION_PASSWORD);

        LinearLayout subLayoutPassword = new LinearLayout(activity);
        subLayoutPassword.setOrientation(LinearLayout.VERTICAL);
        subLayoutPassword.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        subLayoutPassword.addView(passwordEditText);

        // passwordProblemText carries the prompt, the length verdict and any server error for the
        // password step.
        final TextView passwordProblemText = Companion.createTextView((Context)activity, "Hi");
        passwordProblemText.setPadding(Companion.dpToPx(10), 0,0,0);
        resultText.setText("");

        subLayoutPassword.addView(passwordProblemText);

        // Hidden help link; it appears only after the server reports a wrong password, and it
        // opens showResetPasswordDialog for the name currently in the field.
        final TextView forgotPasswordText = Companion.createTextView((Context)activity, "<u>" + Companion.getStringResource(R.string.INeedHelp) + "</u>");
        passwordProblemText.setTextColor(Color.rgb(0, 0, 255));
        forgotPasswordText.setPadding(Companion.dpToPx(10), Companion.dpToPx(5),0,Companion.dpToPx(5));
        forgotPasswordText.setClickable(true);
        forgotPasswordText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showResetPasswordDialog(activity, userNameText.getText().toString());
            }
        });
        forgotPasswordText.setVisibility(View.GONE);
        subLayoutPassword.addView(forgotPasswordText);

        passwordLayout.addView(subLayoutPassword);
        passwordLayout.setVisibility(View.GONE);
        layout4.addView(passwordLayout);

        // The scroll view lets the three buttons scroll sideways when together they are wider than
        // the panel.
        HorizontalScrollView horizontalScrollView = new HorizontalScrollView(activity);
        LinearLayout buttonsLayout = Companion.createRowLayout((Context)activity);
        buttonsLayout.setGravity(Gravity.CENTER);
        
        logInButton = new Button(activity);
        logInButton.setText(Companion.getStringResource(R.string.LogIn));
        logInButton.setTextColor(Color.rgb(0,0,0));
        logInButton.setTypeface(Companion.getRegularFont());
        logInButton.setPadding(Companion.dpToPx(30),Companion.dpToPx(6),Companion.dpToPx(30),0);
        logInButton.setSingleLine(true);

        // One handler serves both presses: the first reveals the password form, the second sends
        // the login.
        logInButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onLogInClicked(passwordLayout, passwordEditText, resultText, userNameText, passwordProblemText, forgotPasswordText,
                        config, activity, layout2, titleText, false);
            }
        });

        // Both action buttons start disabled; a name-check result or a valid password enables one
        // of them.
        logInButton.setEnabled(false);
        logInButton.setTextColor(Color.rgb(130,130,130));

        buttonsLayout.addView(logInButton);

        createAccountButton = new Button(activity);
        createAccountButton.setText(Companion.getStringResource(R.string.CreateAccount));
        createAccountButton.setTextColor(Color.rgb(0,0,0));
        createAccountButton.setTypeface(Companion.getRegularFont());
        createAccountButton.setPadding(Companion.dpToPx(30),Companion.dpToPx(6), Companion.dpToPx(30),0);
        createAccountButton.setSingleLine(true);

        // Like Log In, the first press opens the password form and the second sends the request.
        createAccountButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onCreateAccountClicked(activity, passwordLayout, resultText, passwordProblemText, passwordEditText,
                        config, layout2, titleText);
            }
        });

        createAccountButton.setEnabled(false);
        createAccountButton.setTextColor(Color.rgb(130,130,130));

        buttonsLayout.addView(createAccountButton);

        Button cancelButton = new Button(activity);
        cancelButton.setText(Companion.getStringResource(R.string.Cancel));
        cancelButton.setTextColor(Color.rgb(0,0,0));
        cancelButton.setTypeface(Companion.getRegularFont());
        cancelButton.setPadding(Companion.dpToPx(30),Companion.dpToPx(6), Companion.dpToPx(30),Companion.dpToPx(0));
        cancelButton.setSingleLine(true);

        // Cancel goes through dismissDialog, the same path as cancelRunnable, so the overlay, the
        // list entry and the cancel flag are all handled in one place.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismissDialog(activity, layout2, cancel);
            }
        });

        buttonsLayout.addView(cancelButton);

        // Every edit restarts the name check, which also hides the password form and returns to
        // create mode.
        userNameText.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                checkUsernameAvailability(userNameText, activity, passwordLayout, resultText, titleText);
            }
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {}
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {}
        });

        // Every password edit re-evaluates the length and the button states.
        passwordEditText.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                updatePasswordState(s, passwordProblemText, forgotPasswordText);
            }
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {}
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {}
        });

        // With an empty nameToTry, both buttons stay disabled until the user types a name long
        // enough to check.
        if (!nameToTry.equals("")) {
            // A preset name opens the login form directly
            checkUsernameAvailability(userNameText, activity, passwordLayout, resultText, titleText);
            // Called after the check, which hides the password form and clears loggingIn; this
            // call then finds the form hidden and reopens it in log-in mode with the re-enter
            // prompt (autoLogin is true).
            onLogInClicked(passwordLayout, passwordEditText, resultText, userNameText, passwordProblemText, forgotPasswordText,
                    config, activity, layout2, titleText, true);
        }

        horizontalScrollView.addView(buttonsLayout);
        layout4.addView(horizontalScrollView);

        // The forgot-password link sits right-aligned under the buttons and opens the email-based
        // reset dialog rather than the name-based one.
        LinearLayout forgotPasswordLayout = Companion.createRowLayout((Context)activity);
        forgotPasswordLayout.setGravity(Gravity.END);
        forgotPasswordLayout.setPadding(0, Companion.dpToPx(12), 0, 0);
        TextView forgotText = Companion.createScaledTextView((Context)activity, "", 12);
        // Html.fromHtml renders the tags as an underline.
        forgotText.setText(Html.fromHtml("<u>" + Companion.getStringResource(R.string.ForgotPassword) + "</u>"));
        forgotText.setTextColor(Color.rgb(100,0,0));
        forgotText.setClickable(true);
        forgotText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showForgotPasswordDialog(activity);
            }
        });

        forgotPasswordLayout.addView(forgotText);
        layout4.addView(forgotPasswordLayout);

    }

    /**
     * Marks the login as cancelled, detaches the overlay from the same parent it was added to,
     * drops cancelRunnable from the shared list, and then runs the caller's cancel action. The
     * parameter named config is the overlay view.
     */
    private static void dismissDialog(final Activity activity, View config, final Runnable cancel) {
        log("Cancel clicked!");
        loginCancelled = true;
        ((ViewGroup) ((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0)).removeView(config);
        dialogCallbacks.remove(cancelRunnable);
        // A null cancel is allowed; the overlay is removed either way.
        if (cancel != null)
            cancel.run();
    }

    /**
     * Two-step handler that does nothing without storage permission. The first press opens the
     * password form in create mode. The second press starts createAccount on a new thread with
     * pendingUsername and the typed password.
     */
    private static void onCreateAccountClicked(final Activity activity, LinearLayout passwordLayout, TextView resultText, TextView passwordProblemText,
                                               EditText passwordEditText, final Runnable config, final View layout2, TextView titleText) {
            // When requestTwoPermissions returns false, the click is ignored and the form state
            // stays as it was.
            if (!requestTwoPermissions(activity, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                return;
            }
        log("CreateAccount clicked!");
        // Disabled on both paths: after the first press a valid password enables it again through
        // updatePasswordState, and after the second the create result enables it again.
        createAccountButton.setEnabled(false);
        createAccountButton.setTextColor(Color.rgb(130, 130, 130));

        if (passwordLayout.getVisibility() == View.GONE) {
            log("Showing password layout");
            passwordLayout.setVisibility(View.VISIBLE);
            passwordLayout.requestFocus();
            // Create mode means updatePasswordState will enable Create Account, not Log In, once
            // the password is valid.
            AccountManager2.loggingIn = false;
            resultText.setVisibility(View.GONE);
            passwordProblemText.setText(R.string.LoginChoosePassword);
            passwordEditText.setText("");
            titleText.setText(R.string.CreateAccount);
        } else {
            passwordProblemText.setText("Creating account...");
            passwordProblemText.setTextColor(Color.rgb(0, 0, 0)); // black
            // The name sent is the server's spelling from the availability check, not the field
            // text; it is copied into a local before the thread starts.
            final String username = pendingUsername;
            final String password = passwordEditText.getText().toString();

            // Create the account
            Thread thread = new Thread() {
                @Override
                public void run() {
                    createAccount(activity, username, password, config, passwordProblemText, layout2);
                }
            };
            thread.start();
        }
    }

    /**
     * Runs off the UI thread, posts the form with lastId and the id-keyed hash, then switches to
     * the UI thread for the outcome. A positive first line is the new id. Otherwise the second
     * line is the server's current id, and the request repeats whenever that id is larger than
     * lastId.
     */
    private static void createAccount(final Activity activity, final String username, final String password,
                                      final Runnable config, final TextView passwordProblemText, final View layout2) {
        try {
            log("Thread: Creating Account...");
            HttpRequest request = new HttpRequest("https://server.example/keyboard/createaccount153326123.php", "UTF-8");
            request.addHeaderField("User-Agent", "Music Keyboard");

            request.addFormField("user", Keyboard.Companion.getDeviceSerial());
            // Joins the build fingerprint, hardware, device serial and screen size with asterisks,
            // ending for example in "*1080x1920".
            request.addFormField("extra", android.os.Build.FINGERPRINT + "*" + android.os.Build.HARDWARE + "*" + Keyboard.Companion.getDeviceSerial() + "*" + Keyboard.Companion.getScreenWidth() + "x" + Keyboard.Companion.getScreenHeight());
            request.addFormField("gog", getAccountName(activity, Keyboard.Companion.getStreakDays()));

            // Every request in this class sends user, ver, lang and ns; ver is a constant.
            request.addFormField("ver", "278");
            request.addFormField("lang", CountryLookup.getCountryCode(activity));
            request.addFormField("ns", "" + Keyboard.Companion.getSubscriptionTime());

            request.addFormField("n", "" + username);
            request.addFormField("g", "" + Keyboard.Companion.getScore());

            // Hash keyed by the id the server handed out, so a retry with a new id sends a new
            // hash.
            request.addFormField("npw", hashPasswordForId(lastId, password));
            request.addFormField("id", "" + lastId);

            log("Logging in: Creating account with id " + lastId);

            // finish() blocks until the response lines arrive; an IOException from it goes to the
            // catch at the end.
            final List response = request.finish();

            activity.runOnUiThread(new Runnable() {
                public void run() {
                    // Re-enabled before the reply is read, so the button is usable again whatever
                    // the reply turns out to be.
                    createAccountButton.setEnabled(true);
                    createAccountButton.setTextColor(Color.rgb(0, 0, 0));
                    try {
                        // A non-numeric first line throws and lands in the catch below, which
                        // shows that line, if there is one, after the error text.
                        long newId = Long.parseLong((String) response.get(0));

                        if (newId > 0) {
                            log("Logging in: ID we got was " + newId);
                            // The new id is stored through setLastAdTime and read back by
                            // getLastAdTime, which the reset request later sends as cid.
                            Keyboard.Companion.setLastAdTime(newId);

                            log("Logged in successfully with chat id " + Keyboard.Companion.getLastAdTime());


                            Keyboard.Companion.setLastSongTitle(pendingUsername);
                            Keyboard.Companion.setAccountEmail(password);
                            Companion.saveSettings("");
                            // Removing the overlay from the content view's first child undoes the
                            // addView in showUsernameDialog.
                            ViewGroup root = (ViewGroup) ((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0);
                            root.removeView(layout2);
                            log("Running the OK runnable!");
                            if (config != null)
                                config.run();
                        } else {
                            final long currentId = Long.parseLong((String) response.get(1));

                            // Try again if the id that the server responded with is bigger
                            if (currentId > lastId) {
                                // Example: with lastId 100 and a reply of "0","105", lastId
                                // becomes 105 and a new thread resends; if the next reply is
                                // "0","105" again, 105 is not larger, so error 5 shows and the
                                // retries stop.
                                lastId = currentId;
                                Thread thread = new Thread() {
                                    @Override
                                    public void run() {
                                        createAccount(activity, username, password, config, passwordProblemText, layout2);
                                    }
                                };
                                thread.start();
                            } else {
                                passwordProblemText.setVisibility(View.VISIBLE);
                                passwordProblemText.setText("Error 5 creating account. Try again later.");
                                passwordProblemText.setTextColor(Color.rgb(0, 0, 0));
                                createAccountButton.setEnabled(true);
                                createAccountButton.setTextColor(Color.rgb(0, 0, 0));
                            }
                        }
                    } catch (Exception e) {
                        log("Logging in: Error 1 creating account: " + e.toString());
                        passwordProblemText.setVisibility(View.VISIBLE);
                        // The server's first line, if any, is appended so its error text shows
                        // through.
                        passwordProblemText.setText("Error creating account:" + (response.isEmpty() ? "" : (String) response.get(0)));
                        passwordProblemText.setTextColor(Color.rgb(0, 0, 0));
                        createAccountButton.setEnabled(true);
                        createAccountButton.setTextColor(Color.rgb(0, 0, 0));
                    }
                }
            });
        } catch (final IOException e) {
            // Only network failures reach here; the message is posted to the UI thread because
            // views cannot be changed from this worker thread.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    log("Logging in: Error 2 creating account: " + e.toString());
                    passwordProblemText.setVisibility(View.VISIBLE);
                    passwordProblemText.setText("Error 2 creating account. Try again later.");
                    passwordProblemText.setTextColor(Color.rgb(0, 0, 0));
                    createAccountButton.setEnabled(true);
                    createAccountButton.setTextColor(Color.rgb(0, 0, 0));
                }
            });
        }
    }

    /**
     * Asks for a recovery address, prefilled with the device account name and capped at 300
     * characters. It sends a reset with an empty username and the typed address as the recovery
     * account.
     */
    private static void showForgotPasswordDialog(final Context context) {
        final EditText emailEditText = new EditText(context);
        emailEditText.setSingleLine();

        final Popup popup = new Popup(context, dialogCallbacks, "<b>Forgot Password?</b>\n" +
                "Please enter the recovery email address of your account. You will get a mail to help you reset your password to this address!\n",
                "Reset Password", new Runnable() {
            public void run() {
                sendPasswordResetEmail(context, "",
                        getAccountName(context, Companion.getStreakDays()), emailEditText.getText().toString());
            }
        }, Companion.getStringResource(R.string.Cancel), new Runnable() {
            public void run() {
                // cancel
            }
        });
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(300);
        emailEditText.setFilters(filterArray);
        emailEditText.setText(getAccountName(context, Companion.getStreakDays()));
        // The field is added to the popup's message area after construction, through Popup's
        // messageLayout field.
        popup.messageLayout.addView(emailEditText);
    }

    /**
     * Branches on hasRecoveryEmail from the last refused login. With it, the dialog confirms and
     * sends a reset for the typed name addressed to the device account name. Without it, the
     * dialog explains the name belongs to another account and adds the device account name when
     * one is known.
     */
    private static void showResetPasswordDialog(final Context context, final String username) {
        if (hasRecoveryEmail) {
            final Popup popup = new Popup(context, dialogCallbacks, "<b>Reset Password</b>\n" +
                            "Do you want to reset your password? An email with a confirmation link will be sent to <b>" + getAccountName(context, Companion.getStreakDays()) + "</b> !\n",
                    "Reset it", new Runnable() {
                public void run() {
                    sendPasswordResetEmail(context, username,
                            getAccountName(context, Companion.getStreakDays()), "");
                }
            }, Companion.getStringResource(R.string.Cancel), new Runnable() {
                public void run() {
                    // cancel
                }
            });
        } else {
            String accountName = getAccountName(context, Companion.getStreakDays());
            String baseText = "<b>Wrong username</b>\n" + "This username has been created on a different google account, so it is likely not your username.";
            // An empty account name leaves the extra line out.
            if (!"".equals(accountName))
                baseText += " \n\n(Your account is " + accountName + ")";
            final Popup popup = new Popup(context, dialogCallbacks, baseText,
                "Thanks.", new Runnable() {
            public void run() {
                // go back
            }
            });
        }
    }

    /**
     * Posts the reset request on a new thread and reports the outcome in a Popup on the UI thread;
     * context must be an Activity because it is cast for runOnUiThread. Depending on which dialog
     * calls it, username or recoveryAccountName is empty.
     */
    static void sendPasswordResetEmail(final Context context, final String username, final String accountName, final String recoveryAccountName) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    log("Thread: Sending Password Reset Email...");
                    HttpRequest request = new HttpRequest("https://server.example/keyboard/passwordreset153326123.php", "UTF-8");
                    request.addHeaderField("User-Agent", "Music Keyboard");

                    request.addFormField("user", Keyboard.Companion.getDeviceSerial());
                    request.addFormField("ver", "278");
                    request.addFormField("lang", CountryLookup.getCountryCode(context));
                    request.addFormField("ns", "" + Keyboard.Companion.getSubscriptionTime());

                    request.addFormField("n", "" + username);
                    request.addFormField("ac", "" + accountName);
                    // cid is the id stored by the last successful create or login.
                    request.addFormField("cid", "" + Keyboard.Companion.getLastAdTime());
                    request.addFormField("rac", "" + recoveryAccountName);
                    final List response = request.finish();

                    ((Activity)context).runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                // A reply with fewer than two lines counts as a failed request
                                // (error 1).
                                if (response.size() < 2) {
                                    Popup popup = new Popup(context, dialogCallbacks, "Error 1 sending request email. Please try again later.", Companion.getStringResource(R.string.OK));
                                } else if ( ((String)response.get(0)).equals("ok")) {
                                    Popup popup = new Popup(context, dialogCallbacks, "Email has been sent to " + recoveryAccountName + ". Please check your inbox and spamfolder and follow the instructions!", Companion.getStringResource(R.string.OK));
                                } else {
                                    // A first line other than "ok" is parsed as a number: a
                                    // negative value shows the server's second line as the reason,
                                    // and a non-number throws into the catch below (error 2).
                                    if (Integer.parseInt((String)response.get(0)) < 0) {
                                        // negative value
                                        Popup popup = new Popup(context, dialogCallbacks, "Error sending request email: " + (String)response.get(1), Companion.getStringResource(R.string.OK));
                                    }
                                }
                            }
                            catch (Exception e) {
                                log("Logging in: Send request mail error: " + e.toString());
                                Popup popup = new Popup(context, dialogCallbacks, "Error 2 sending request email. Please try again later.", Companion.getStringResource(R.string.OK));
                            }
                        }
                    });
                } catch (Exception e) { // catch all, including IOException
                    ((Activity)context).runOnUiThread(new Runnable() {
                        public void run() {
                            // A failure before any reply, such as a network error, gives error 3.
                            Popup popup = new Popup(context, dialogCallbacks, "Error 3 sending request email. Please try again later.", Companion.getStringResource(R.string.OK));
                       }
                    });
                }
            }
        };

        thread.start();
    }

    /**
     * Six characters is the threshold. "abcde" shows too short and disables both buttons. "abcdef"
     * enables Log In in log-in mode or Create Account in create mode, and disables the other
     * button. An empty field shows the prompt for the current mode, and every edit hides the help
     * link.
     */
    private static void updatePasswordState(Editable s, TextView passwordProblemText, TextView forgotPasswordText) {
        forgotPasswordText.setVisibility(View.GONE);
        if (s.toString().length() >= 6) {
            if (loggingIn) {
                passwordProblemText.setText(Companion.getStringResource(R.string.LoginEnterPassword));
                passwordProblemText.setTextColor(Color.rgb(0, 0, 0)); // black
            } else {
                passwordProblemText.setText(Companion.getStringResource(R.string.LoginPasswordOK));
                passwordProblemText.setTextColor(Color.rgb(0, 100, 0));
            }
            log("Logging in is " + loggingIn);
            if (!loggingIn) {
                createAccountButton.setEnabled(true);
                createAccountButton.setTextColor(Color.rgb(0, 0, 0));
                logInButton.setEnabled(false);
                logInButton.setTextColor(Color.rgb(130,130,130));
            } else {
                logInButton.setEnabled(true);
                logInButton.setTextColor(Color.rgb(0, 0, 0));
                createAccountButton.setEnabled(false);
                createAccountButton.setTextColor(Color.rgb(130,130,130));
            }
        } else {
            if (s.toString().length() > 0) {
                passwordProblemText.setText(Companion.getStringResource(R.string.LoginPasswordTooShort));
                passwordProblemText.setTextColor(Color.rgb(100, 0, 0));
            } else {
                passwordProblemText.setText(loggingIn ?
                        Companion.getStringResource(R.string.LoginEnterPassword) :
                        Companion.getStringResource(R.string.LoginChoosePassword));
                passwordProblemText.setTextColor(Color.rgb(0, 0, 0));
            }
            logInButton.setEnabled(false);
            logInButton.setTextColor(Color.rgb(130,130,130));
            createAccountButton.setEnabled(false);
            createAccountButton.setTextColor(Color.rgb(130,130,130));
        }
    }

    /**
     * Normalises the typed name, rejects it locally below three characters, and otherwise asks the
     * server on a new thread. A reply of "0", name, id means the name is free; a positive first
     * line is the id of an existing account, with its stored spelling second. Both call sites pass
     * the dialog title as the fifth argument, so the title returns to the enter-name prompt.
     */
    private static void checkUsernameAvailability (final EditText userNameText, final Context context, final LinearLayout passwordLayout, final TextView resultText,
                                                   final TextView passwordProblemText) {
        // Any name change drops back to the name step: the password form is hidden and the mode
        // resets to create.
        passwordLayout.setVisibility(View.GONE);
        passwordProblemText.setText(Companion.getStringResource(R.string.LoginEnterName));

        loggingIn = false;
        log("Setting logginin to false in nametext.");
        final String newString = userNameText.getText().toString();
        // Trims both ends and collapses each run of whitespace into one space: "  ab   cd "
        // becomes "ab cd" (5 characters, checked), while " ab " becomes "ab" (2 characters,
        // rejected).
        final String username = newString.trim().replaceAll("\\s+", " ");
        if (username.length() < 3) {
            // The message quotes the raw field text, not the normalised name.
            resultText.setText(userNameText.getText().toString() + " " + Companion.getStringResource(R.string.LoginIsTooShort));
            resultText.setTextColor(Color.rgb(100, 0, 0));
            createAccountButton.setEnabled(false);
            createAccountButton.setTextColor(Color.rgb(130,130,130));
            logInButton.setEnabled(false);
            logInButton.setTextColor(Color.rgb(130,130,130));
        } else {
            resultText.setText(Companion.getStringResource(R.string.LoginCheckAvailability));
            resultText.setTextColor(Color.rgb(0, 0, 0));
            // Cleared so no name from an earlier check is reused while this check is pending.
            pendingUsername = "";

            Thread thread = new Thread() {
                @Override
                public void run() {
                    try {
                        log("Thread: Checking for username...");
                        HttpRequest request = new HttpRequest("https://server.example/keyboard/freeuser153326123.php", "UTF-8");
                        request.addHeaderField("User-Agent", "Music Keyboard");

                        request.addFormField("user", Keyboard.Companion.getDeviceSerial());
                        request.addFormField("ver", "278");
                        request.addFormField("lang", CountryLookup.getCountryCode(context));
                        request.addFormField("ns", "" + Keyboard.Companion.getSubscriptionTime());

                        request.addFormField("n", "" + username);
                        final List response = request.finish();
                        log("Logging in: Response: " + response.toString());

                        ((Activity)context).runOnUiThread(new Runnable() {
                            public void run() {
                                if (!username.equals(userNameText.getText().toString().trim().replaceAll("\\s+", " "))) {
                                    return; // a newer name has been entered since this request
                                }
                                try {
                                    // A reply with fewer than two lines cannot carry a verdict, so
                                    // the lookup error is shown.
                                    if (response.size() < 2) {
                                        resultText.setVisibility(View.VISIBLE);
                                        resultText.setText(Companion.getStringResource(R.string.LoginErrorFindingUsername));
                                        resultText.setTextColor(Color.rgb(0, 0, 0));
                                    } else {
                                        if (((String) response.get(0)).equals("0")) {
                                            // For a free name, the server's spelling becomes
                                            // pendingUsername and the third line becomes lastId,
                                            // the id a new account will be created with.
                                            pendingUsername = (String) response.get(1);
                                            // Integer.valueOf parses the value as an int before it
                                            // widens to long; a value outside the int range throws
                                            // into the catch below.
                                            lastId = Integer.valueOf((String) response.get(2));
                                            log("Logging in: lastid new user was " + lastId);
                                            resultText.setVisibility(View.VISIBLE);
                                            resultText.setText(pendingUsername + " " + Companion.getStringResource(R.string.LoginIsFree));
                                            resultText.setTextColor(Color.rgb(0, 100, 0));

                                            logInButton.setEnabled(false);
                                            logInButton.setTextColor(Color.rgb(130, 130, 130));
                                            createAccountButton.setEnabled(true);
                                            createAccountButton.setTextColor(Color.rgb(0, 0, 0));
                                        } else {
                                            // A positive first line means the account exists: that
                                            // line is its id and the second line is its stored
                                            // spelling.
                                            if (Integer.parseInt((String)response.get(0)) > 0) {
                                                String capitalizedUsername =  (String)response.get(1);
                                                lastId = Integer.valueOf((String)response.get(0));
                                                log("Logging in: lastid old user was " + lastId);

                                                // Compared with the name the dialog opened with:
                                                // opening with "anna" and getting back "Anna" hides
                                                // the message, while typing a different existing
                                                // name shows it as taken. Either way only Log In is
                                                // enabled.
                                                if (!AccountManager2.username.toLowerCase().equals(capitalizedUsername.toLowerCase())) {
                                                    resultText.setVisibility(View.VISIBLE);
                                                    resultText.setText(capitalizedUsername + " " + Companion.getStringResource(R.string.LoginAlreadyExists));
                                                    resultText.setTextColor(Color.rgb(100, 0, 0));
                                                } else {
                                                    resultText.setVisibility(View.GONE);
                                                }
                                                createAccountButton.setEnabled(false);
                                                createAccountButton.setTextColor(Color.rgb(130, 130, 130));
                                                logInButton.setEnabled(true);
                                                logInButton.setTextColor(Color.rgb(0, 0, 0));
                                            } else {
                                                // Any other numeric first line, such as "-3", is
                                                // appended to the error text and both buttons stay
                                                // off.
                                                resultText.setVisibility(View.VISIBLE);
                                                resultText.setText(Companion.getStringResource(R.string.LoginErrorFindingUsername) + " " + (String) response.get(0));
                                                resultText.setTextColor(Color.rgb(0, 0, 0));
                                                createAccountButton.setEnabled(false);
                                                createAccountButton.setTextColor(Color.rgb(130, 130, 130));
                                                logInButton.setEnabled(false);
                                                logInButton.setTextColor(Color.rgb(130, 130, 130));
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    // Missing lines and parse failures are reported as an "e"
                                    // event together with the raw reply.
                                    resultText.setText("IO " + Companion.getStringResource(R.string.LoginErrorFindingUsername));
                                    Companion.sendEvent("e", "Error 1 loggin in: " + e.toString() + " on response " + response);
                                    log(e.toString());
                                    createAccountButton.setEnabled(false);
                                    createAccountButton.setTextColor(Color.rgb(130, 130, 130));
                                    logInButton.setEnabled(false);
                                    logInButton.setTextColor(Color.rgb(130, 130, 130));
                                }
                            }
                        });
                    } catch (Exception e) { // catch all exceptions
                        ((Activity)context).runOnUiThread(new Runnable() {
                            // The stale-name check also covers failures, so an error for an old
                            // name cannot overwrite the result for a newer one.
                            public void run() {
                                if (!username.equals(userNameText.getText().toString().trim().replaceAll("\\s+", " "))) {
                                    return; // a newer name has been entered since this request
                                }
                                Companion.sendEvent("e", "Error 2 loggin in: " + e.toString());
                                resultText.setText("IO " + Companion.getStringResource(R.string.LoginErrorFindingUsername));
                                log(e.toString());
                                createAccountButton.setEnabled(false);
                                createAccountButton.setTextColor(Color.rgb(130, 130, 130));
                                logInButton.setEnabled(false);
                                logInButton.setTextColor(Color.rgb(130, 130, 130));
                            }
                        });
                    }
                }
            };

            thread.start();
        }
    }

    /**
     * The first press, while the password form is hidden, switches to log-in mode and opens the
     * form; autoLogin only swaps in the re-enter prompt. The second press checks permissions and
     * sends the name with both password hashes on a new thread. On an accepted reply it syncs
     * achievements before storing the login and closing the overlay.
     */
    private static void onLogInClicked(final LinearLayout passwordLayout, final EditText passwordEditText, final TextView resultText,
                                       final TextView userNameText, TextView passwordProblemText, final TextView forgotPasswordText, final Runnable config,
                                       final Activity activity, final View layout2, TextView titleText, boolean autoLogin) {
        log("Log in clicked!");
        if (passwordLayout.getVisibility() == View.GONE) {
            passwordLayout.setVisibility(View.VISIBLE);
            passwordLayout.requestFocus();
            // Log-in mode makes a valid password enable Log In instead of Create Account.
            loggingIn = true;
            log("Set Logging in to true");
            resultText.setText("");
            resultText.setVisibility(View.GONE);

            forgotPasswordText.setVisibility(View.GONE);

            passwordEditText.setText("");
            passwordProblemText.setText(autoLogin ? Companion.getStringResource(R.string.LoginReEnterPassword) : Companion.getStringResource(R.string.LoginEnterPassword));

            titleText.setText(Companion.getStringResource(R.string.LogIn));

            // Stays off until updatePasswordState sees at least six characters.
            logInButton.setEnabled(false);
            logInButton.setTextColor(Color.rgb(130, 130, 130));
        } else {
            if (!requestTwoPermissions(activity, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                return;
            }
            // log in clicked next and we already have the password layout open
            // try to enter login info and verify it with the server and see if we actually log in here

            passwordProblemText.setText(Companion.getStringResource(R.string.LoginLoggingIn));
            logInButton.setEnabled(false);
            logInButton.setTextColor(Color.rgb(100, 100, 100));
            final String password = passwordEditText.getText().toString();
            // Unlike create, login sends the name as typed rather than the server's spelling;
            // hashPassword lowercases it, so its case does not change pw.
            final String username = userNameText.getText().toString();

            Thread thread = new Thread() {
                @Override
                public void run() {
                    try {
                        HttpRequest request = new HttpRequest("https://server.example/keyboard/login153326123.php", "UTF-8");
                        request.addHeaderField("User-Agent", "Music Keyboard");

                        request.addFormField("user", Keyboard.Companion.getDeviceSerial());
                        request.addFormField("ver", "278");
                        request.addFormField("lang", CountryLookup.getCountryCode((Context)activity));

                        request.addFormField("extra", android.os.Build.FINGERPRINT + "*" + android.os.Build.HARDWARE + "*" + Keyboard.Companion.getDeviceSerial() + "*" + Keyboard.Companion.getScreenWidth() + "x" + Keyboard.Companion.getScreenHeight());
                        request.addFormField("gog", getAccountName(activity, Keyboard.Companion.getStreakDays()));

                        request.addFormField("ns", "" + Keyboard.Companion.getSubscriptionTime());

                        request.addFormField("n", "" + username);

                        // pw is keyed by the username and npw by lastId from the last name check;
                        // both hashes come from the same typed password.
                        request.addFormField("pw", "" + hashPassword(username, password));
                        request.addFormField("npw", "" + hashPasswordForId(lastId, password));

                        request.addFormField("thelast", "x");

                        final List response = request.finish();
                        log("Login: Thread: Response: " + response.toString());
                        // Checked after the blocking request: if Cancel was pressed while waiting,
                        // this return stops the reply from updating views or storing a login.
                        if (loginCancelled)
                        {
                            log("Login: Canceled!");
                            return; // clicked cancel, do not continue logging in
                        }

                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                if (response.size() < 1) {
                                    passwordProblemText.setVisibility(View.VISIBLE);
                                    passwordProblemText.setText(Companion.getStringResource(R.string.LogInErrorLoggingIn));
                                    passwordProblemText.setTextColor(Color.rgb(100, 0, 0));
                                    logInButton.setEnabled(true);
                                    logInButton.setTextColor(Color.rgb(0, 0, 0));
                                } else {
                                    // A first line of "0" is a refusal: the second line says
                                    // whether the password was wrong ("1"), the third is the
                                    // message shown, and the fourth sets hasRecoveryEmail.
                                    if (((String) response.get(0)).equals("0")) {
                                        passwordProblemText.setVisibility(View.VISIBLE);
                                        passwordProblemText.setTextColor(Color.rgb(100, 0, 0));
                                        logInButton.setEnabled(true);
                                        logInButton.setTextColor(Color.rgb(0, 0, 0));
                                        passwordProblemText.setText((String) response.get(2));
                                        hasRecoveryEmail = "1".equals((String) response.get(3));

                                        if (((String) response.get(1)).equals("1")) { // wrong password
                                            passwordProblemText.setText(Companion.getStringResource(R.string.LoginWrongPassword));
                                            // Only a wrong password reveals the help link, and the
                                            // link reads the hasRecoveryEmail value set just
                                            // above.
                                            forgotPasswordText.setVisibility(View.VISIBLE);
                                        }
                                    } else {
                                        // Finish logging in only if the achievement sync succeeds
                                        Achievements.Companion.downloadAchievements(new Runnable() {
                                            // The success callback posts to the UI thread before
                                            // it touches views and saves settings.
                                            public void run() {
                                                activity.runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        // The first line is the account id; like lastId, it
                                                        // is parsed as an int and widened to long.
                                                        long belowThreshold = Integer.valueOf((String) response.get(0));
                                                        long newId = belowThreshold;
                                                        Keyboard.Companion.setLastAdTime(newId);
                                                        Keyboard.Companion.setLastSongTitle(username);
                                                        Keyboard.Companion.setAccountEmail(password);
                                                        Companion.saveSettings("");
                                                        log("Logging in NOW!");
                                                        ViewGroup root = (ViewGroup) ((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0);
                                                        root.removeView(layout2);
                                                        if (config != null)
                                                            config.run();
                                                    }
                                                });
                                            }
                                        }, new Runnable() { // On login failed
                                            // On a failed sync nothing is stored and the overlay
                                            // stays open, with Log In enabled for another try.
                                            public void run() {
                                                activity.runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        passwordProblemText.setText(Companion.getStringResource(R.string.LogInErrorLoggingIn));
                                                        logInButton.setEnabled(true);
                                                        logInButton.setTextColor(Color.rgb(0, 0, 0));
                                                    }
                                                });
                                                }
                                        }, Integer.valueOf((String) response.get(0)), username, password);
                                        log("Login: Login finished.");
                                    }
                                }
                            }
                        });
                    } catch (final IOException e) {
                        // The cancel flag is checked again here because the exception skips the
                        // earlier check.
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                if (loginCancelled) {
                                    log("Canceled!");
                                    return;
                                }
                                passwordProblemText.setVisibility(View.VISIBLE);
                                // An IOException whose message starts with "Unable to resolve" is
                                // shown as no internet; String.valueOf turns a null message into
                                // "null", so startsWith cannot throw.
                                passwordProblemText.setText(String.valueOf(e.getMessage()).startsWith("Unable to resolve") ?
                                        Companion.getStringResource(R.string.LoginNoInternet) :
                                        "IO " + Companion.getStringResource(R.string.LogInErrorLoggingIn));
                                log(String.valueOf(e.getMessage()));
                                passwordProblemText.setTextColor(Color.rgb(100, 0, 0));
                                logInButton.setEnabled(true);
                                logInButton.setTextColor(Color.rgb(0, 0, 0));
                            }
                        });
                    }
                }
            };

            thread.start();
        }
    }
}

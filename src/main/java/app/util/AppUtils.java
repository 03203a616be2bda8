package app.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Timestamp;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.obvibex.keyboard.HttpRequest;

/**
 * Utilities
 * Centralizes Some Android System Interactions
 *
 */
public class AppUtils {
  private static boolean debug;

  /**
   * This centralizes the creation of buttons with an image
   * @param context - Context of the calling Activity.
   * @param btnLabel - String to use as button label ("" for none)
   * @param picId - ressource ID of the picture
   * @param width - desired button image width
   * @param height - desired button image height
   * @param pixTextSize - desired text size in pixels
   * @return - Button to be added via parameters.addView()
   */
  public static Button createButton(Context context, String btnLabel, int picId, int width, int height, int pixTextSize) {
    Button newButton;

    newButton = new Button(context);
    newButton.setText(btnLabel);
    // setCompoundDrawables draws a drawable at its current bounds, so the bounds must be set here
    // for the image to appear at width by height; a null drawable is passed through and simply
    // shows no image.
    Drawable img = context.getResources().getDrawable( picId );
    if (img != null) {
      img.setBounds( 0, 0, width, height );
    }

    // COMPLEX_UNIT_PX makes pixTextSize a raw pixel size, so the text is not scaled by the user's
    // font-size setting as an sp value would be.
    newButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, pixTextSize);
    newButton.setCompoundDrawables(img, null, null, null); // puts img left of the text
    return newButton;
  }

  /**
   * Both formatters take the default locale once, at class initialization; a later change of
   * locale does not affect them.
   */
  private static NumberFormat numberFormat = NumberFormat.getInstance();
  private static NumberFormat percentFormat = NumberFormat.getPercentInstance();

  /**
   * Simple Method to format Number
   * @param number - Double Number
   * @return String representation of number
   */
  public static String formatNumber(double number) {
    return numberFormat.format(number);
  }

  /**
   * Formats a number given in percent points
   * @param number - Double Number
   * @return String representation of number
   */
  public static String formatPercent(double number) {
	// The percent formatter multiplies by 100 itself, so the input in percent points is divided
	// first: 45 becomes 0.45, which formats as "45%".
	return percentFormat.format(number/100);
  }

  
  /**
   * Simple Method to format Number
   * @param number - Double Number
   * @return String representation of number
   */
  public static String formatInteger(float number) {
    // A fresh integer formatter rounds half-even and adds locale grouping, so 2.5 gives "2", 3.5
    // gives "4", and 1234.6 gives "1,235" in an English locale.
    return NumberFormat.getIntegerInstance().format(number);
  }

	public static String getCacheDirPath(Context context){
		return context.getCacheDir().getPath();
	}

  public static String getMusicDirPath() {
    return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getPath();
  }

    /**
   * Convenience method to allow us to extract the accountName
   * 
   * @param context
   * 	Pass the current Context
   * @param scope
   * 	0 returns an empty name, any other value looks up the accounts.
   * @return
   * 	The Google account name, else an Amazon account name, else "".
   */
  public static String getAccountName(Context context, int scope) {
    // A scope of 0 returns before the AccountManager is touched.
    if (scope == 0)
      return "";

    AccountManager am = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);

    // getAccounts returns every account visible to this app; the two passes below pick one account
    // name by priority.
    Account[] accounts = am.getAccounts();
    String accountName = "";
    // There is no break, so when several accounts have the first type the last one in the array
    // wins.
    for (int i=0;i<accounts.length;i++) {
      if (accounts[i].type.equals( "com.google" )) {
        accountName = accounts[i].name;
     }
    }
    // The second pass runs only when no account of the first type was found.
    if (accountName.equals("")) {
      for (int i=0;i<accounts.length;i++) {
        // The empty-name guard keeps the first matching account of this type; a later account of
        // the same type does not replace it.
        if (accountName.equals("") && accounts[i].type.equals( "com.amazon.account" )) {
          accountName = "Amazon: "+accounts[i].name;
        }
        // This check has no guard, so any account whose type carries this prefix replaces the name
        // chosen so far, and the last such account wins.
        if (accounts[i].type.startsWith( "com.amazon.pim" )) {
          accountName = "Amazon PIM: "+accounts[i].name;
        }

      }
    }
    return accountName;
  }

  /**
   * @param str - pass a String value
   * @param salt - String put in the middle of the repeated str
   * @return  sha1 hex digest of str and salt
   * @throws UnsupportedEncodingException
   * @throws NoSuchAlgorithmException
   */
  public static String sha1Hex(String str, String salt) throws UnsupportedEncodingException, NoSuchAlgorithmException {
    MessageDigest mds=MessageDigest.getInstance("SHA-1");
    // The hashed input is str three times, then salt, then str three times, in UTF-8: str "ab"
    // with salt "x" hashes "abababxababab".
    byte[] strb=(str+str+str+salt+str+str+str).getBytes("UTF-8");
    mds.update(strb,0,strb.length);
    // The 20-byte digest becomes 40 uppercase hex characters through bytesToHex.
    str = AppUtils.bytesToHex( mds.digest() );
    return str;
  }


  //
  // String Manipulation Functions etc
  //

  /**
   * Makes runs of letters, digits and whitespace between other characters bold
   * @param ss - String to work with
   * @param startAt - index of start point
   * @param endAt - index of end point
   * @return the same SpannableString with the bold spans set
   */
  public static SpannableString boldPunctuation(SpannableString ss, int startAt, int endAt) {
    // Clamp the range to the string
    if (startAt < 0) startAt = 0;

    // endAt is treated as an inclusive index, so it is clamped to the last valid index; an empty
    // string gives -1 and the loop below never runs.
    if (endAt > ss.length()-1) endAt = ss.length() -1;

    // bStart to bEnd, with bEnd exclusive, is the current run of letters, digits and whitespace;
    // the two are equal while no run is open.
    int bStart = startAt;
    int bEnd = bStart;

    String sString = ss.toString();

    // Indexes step by code point, so a surrogate pair is judged as one character. Example with
    // "ab, c" over 0..4: 'a' and 'b' grow the run to [0,2); ',' bolds 0–2 and restarts the run at
    // 3; ' ' and 'c' grow it to [3,5), which the check after the loop bolds.
    for (int b = startAt; b <= endAt;) {
      int c = Character.codePointAt( sString, b );
      if (!Character.isLetterOrDigit( c ) && !Character.isWhitespace( c )) {
        // Bold is applied only to a non-empty run, so consecutive punctuation characters add no
        // empty spans.
        if (bStart != bEnd) ss.setSpan(new StyleSpan(Typeface.BOLD), bStart, bEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        // The next run starts right after the punctuation character, whose width is one or two
        // chars.
        bStart = b+Character.charCount( c );
        bEnd = b+Character.charCount( c );
      } else {
        bEnd += Character.charCount( c );
      }
      b+=Character.charCount( c );
    }
    // to format the end of the string
    if (bStart != bEnd) ss.setSpan(new StyleSpan(Typeface.BOLD), bStart, bEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
    return ss;
  }

  /**
   * Basic Conversion of byte array to hex string
   * @param bytes === bytes to convert
   * @return String with hex representation of bytes
   */
   public static String bytesToHex(byte[] bytes) {
    // Each byte yields two characters, so the output length is always twice the input length.
    char[] hexChars = new char[bytes.length * 2];
    int v;
    for ( int j = 0; j < bytes.length; j++ ) {
        // Masking with 0xFF turns the signed byte into 0–255, so -1 becomes 255 and prints as "FF"
        // rather than indexing with a negative value.
        v = bytes[j] & 0xFF;
        hexChars[j*2] = HEX_DIGITS[v >>> 4];
        hexChars[j*2 + 1] = HEX_DIGITS[v & 0x0F];
    }
    return new String(hexChars);
  }
   /**
    * Static fields are set during class initialization, so this table is ready before any outside
    * call to bytesToHex, even though it is declared after the method.
    */
   protected static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

  /**
   * Conversion of byte array to lower case hex string
   * @param bytes bytes to convert
   * @return String with hex representation of bytes
   */
  public static String bytesToHexLower(byte[] bytes) {
    StringBuffer buffer = new StringBuffer();
    for (int i = 0; i < bytes.length; i++) {
      int v = bytes[i];
      // Adding 256 moves negative bytes into 0–255: -1 becomes 255, which prints as "ff".
      if (v < 0) v += 256;
      String hex = Integer.toHexString(v);
      // Integer.toHexString gives one digit for values below 16, so a zero is prepended to keep
      // two digits per byte: 10 gives "0a".
      if (hex.length() == 1) hex = "0" + hex;
      buffer.append(hex);
    }
    return buffer.toString();
  }

   /**
   * Mod that never returns a negative result
   *
   * @param k
   * @param n
   * @return
   */
  public static int mod(int k, int n) {
    // Java's % takes the sign of k, so a negative remainder is shifted by n: mod(-7, 3) computes
    // -7 % 3 = -1, then -1 + 3 = 2. For a positive n the result lies in 0..n-1. An n of 0 returns
    // 0 instead of throwing ArithmeticException.
    return n == 0 ? 0 : (k %= n) < 0 ? k+n : k;
  }

  
  public static long uptime(){
	  // Milliseconds since boot, excluding deep sleep; the value never jumps with wall-clock
	  // changes, which is why downloadWithCache measures its wait with it.
	  return SystemClock.uptimeMillis();
  }

  /**
   * Fills String Template with vars
   *
   * @param templString
   *            String that contains the Template Placeholders $1 and $2
   * @param a
   *            Value for $1
   * @param b
   *            Value for $2
   * @return
   *            template with replaced
   */
  static public String fillTemplate2(String templString, String a, String b) {
    // If any placeholder is present, only the placeholders are used and extra values are dropped:
    // "Hi $1" with "Bob" and "x" gives "Hi Bob". Without placeholders the values are appended:
    // "Hi" gives "Hi Bob x". replace is literal, not a regex.
    if ((templString.contains( "$1" )) || (templString.contains( "$2" ))) {
      String result = templString;
      result = result.replace( "$1", a );
      // $1 is replaced first, so a value a that itself contains "$2" is then replaced by b as
      // well.
      result = result.replace( "$2", b );
      return result;
    } else {
      return (String) templString + " " + a + " " + b;
    }
  }

  static public String fillTemplate3(String templString, String a, String b,
      String c) {
    // Same rule as fillTemplate2 with a third value; the replacements run in order $1, $2, $3, so
    // text inserted earlier can be rewritten by a later replacement.
    if ((templString.contains( "$1" )) || (templString.contains( "$2" ))
        || (templString.contains( "$3" ))) {
      String result = templString;
      result = result.replace( "$1", a );
      result = result.replace( "$2", b );
      result = result.replace( "$3", c );
      return result;
    } else {
      return (String) templString + " " + a + " " + b + " " + c;
    }
  }



  //
  // Generic Functions
  //

  /**
   * Encrypt String with AES algorithm
   * @param message String to Encrypt
   * @param skey AES key
   * @return Encrypted bytes
  * @throws NoSuchAlgorithmException
  * @throws InvalidKeyException
  * @throws BadPaddingException
  * @throws IllegalBlockSizeException
  * @throws NoSuchPaddingException
   */
  static public byte[] aesEncrypt(String message, byte[] skey) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
      // The key must be 16, 24 or 32 bytes long or init throws InvalidKeyException. The bare "AES"
      // transformation uses the provider's default mode and padding, so aesDecrypt must request
      // the same transformation to reverse it.
      SecretKeySpec skeySpec = new SecretKeySpec(skey,"AES");
      Cipher cipher = Cipher.getInstance("AES");
      cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
      // getBytes uses the platform default charset, and aesDecrypt builds its String with that
      // same default, so a round trip keeps the text only when both run under the same default
      // charset.
      return cipher.doFinal(message.getBytes());
  }

  /**
   * Decrypt bytes encrypted with AES algorithm
   * @param encMessage bytes to Decrypt
   * @param skey AES key
   * @return Decrypted String
  * @throws NoSuchAlgorithmException
  * @throws InvalidKeyException
  * @throws BadPaddingException
  * @throws IllegalBlockSizeException
  * @throws NoSuchPaddingException
   */
  static public String aesDecrypt(byte[] encMessage, byte[] skey) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
      SecretKeySpec skeySpec = new SecretKeySpec(skey, "AES");
      Cipher cipher = Cipher.getInstance("AES");
      cipher.init(Cipher.DECRYPT_MODE, skeySpec);
      byte[] original = cipher.doFinal(encMessage);
      return new String(original);
  }


  /**
   * Helper function to get a byte array from a hex coded string
   *
   * @param hex
   * @return byte array with the data
   */
  static public byte[] hexToBytes(String hex) {
    // The array length rounds down, and the loop stops before a lone last character, so an
    // odd-length input ignores its trailing digit. A non-hex pair throws NumberFormatException.
    byte[] result = new byte[hex.length() / 2];

    StringBuilder buffer = new StringBuilder();
    for (int i = 0; i < hex.length() - 1; i += 2) {
      String output = hex.substring( i, (i + 2) );
      int decimal = Integer.parseInt( output, 16 );
      // Values above 127 are moved into the signed byte range: "FF" parses as 255 and is stored as
      // -1, the same value the byte cast alone would give.
      if (decimal > 127)
        decimal -= 256;
      result[i / 2] = (byte) (decimal);
    }

    return result;
  }
 

  public static String fillTemplate1(String templString, String p1) {
    // The single placeholder here is "$$"; every occurrence is replaced, and without one p1 is
    // appended after a space.
    if (templString.contains( "$$" )) {
      templString = templString.replace( "$$", p1 );
      return templString;
    } else {
      return templString+" "+p1;
    }
  }

  public static String escapeHtml(String s) {
    // Html.escapeHtml needs API level 16 or later.
    return Html.escapeHtml(s);
  }

  /**
   * Bolds the runs of letters, digits and whitespace of the whole string
   *
   * @param f
   * @return f in alternating bold form
   */
  public static SpannableString toSpannable(String f) {
    // f.length() is one past the last index; boldPunctuation clamps it, so the whole string is
    // covered.
    return boldPunctuation( SpannableString.valueOf( f ), 0, f.length() );
  }

  /**
   * Subclasses override the onSwipe methods and onFlingFallback; each returns false here, so an
   * unmodified listener consumes no fling. Install an instance with View.setOnTouchListener.
   */
  public static class SwipeListener implements View.OnTouchListener {

      private final GestureDetector gestureDetector;
      private Context context = null;

      public SwipeListener(Context c) {
          // The inner FlingDetector calls this object's overridable methods, so subclass overrides
          // take effect.
          gestureDetector = new GestureDetector(c, new FlingDetector());
          context = c;
      }

      @Override
      public boolean onTouch(View v, MotionEvent event) {
          // Whatever the detector returns reports whether this event was consumed; for the down
          // event FlingDetector.onDown returns true.
          return gestureDetector.onTouchEvent(event);
      }

      public boolean onSwipeRight() {
          return false;
      }

      public boolean onSwipeLeft() {
        return false;
      }

      public boolean onSwipeUp() {
          return false;
      }

      public boolean onSwipeDown() {
          return false;
      }

      public boolean onFlingFallback() {return false;}

      private final class FlingDetector extends GestureDetector.SimpleOnGestureListener {

          @Override
          public boolean onDown(MotionEvent e) {
              // Returning true on the down event makes onTouch report it as consumed; without that
              // the view stops sending the later move and up events, and onFling is never reached.
              return true;
          }

          @Override
          public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
              boolean result = false;
              try {
                  float diffY = e2.getY() - e1.getY();
                  float diffX = e2.getX() - e1.getX();
                  // The axis with the larger movement decides the direction; the smaller one is
                  // ignored.
                  if (Math.abs(diffX) > Math.abs(diffY)) {
                      // A swipe needs more than SWIPE_THRESHOLD pixels of travel and more than
                      // SWIPE_THRESH pixels per second of velocity on that axis. Example: dx=150,
                      // dy=40, vx=300 is a right swipe; dx=80 gives the fallback.
                      if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_THRESH) {
                          if (diffX > 0) {
                              result = onSwipeRight();
                          } else {
                              result = onSwipeLeft();
                          }
                      } else result = onFlingFallback();
                  } else {
                      if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_THRESH) {
                          // Screen y grows downward, so a positive diffY is a downward swipe.
                          if (diffY > 0) {
                              result = onSwipeDown();
                          } else {
                              result = onSwipeUp();

                          }
                      } else result = onFlingFallback();
                  }
              } catch (Exception exception) {
                  // Any exception leaves result false, so the fling is reported as not consumed.
                  exception.printStackTrace();
              }
              return result;
          }
      }

  }

  /**
   * Minimum travel in pixels along the dominant axis.
   */
  private static final int SWIPE_THRESHOLD = 100;
  /**
   * Minimum velocity along the dominant axis; GestureDetector reports velocities in pixels per
   * second.
   */
  private static final int SWIPE_THRESH = 100;

  public static void noOp(Context context, String message) {
  }

  /**
   * Shall cancel the current screen so the stack doesn't build up
   *
   * @param myself
   */
  public static void finishActivity(Activity myself) {
    myself.finish();
  }

  /**
   * General Open File
   *
   * @param myself
   * @param filePath
   */
  public static void openFile(Context myself, String filePath) {
    Intent intent = new Intent(Intent.ACTION_VIEW);

    File file = new File(filePath);
    String shortExt = Uri.fromFile( file ).toString();
    shortExt = MimeTypeMap.getFileExtensionFromUrl( shortExt );
    String ext = MimeTypeMap.getSingleton().getMimeTypeFromExtension( shortExt );

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
      if (!shortExt.equalsIgnoreCase("") && (ext != null)) {
        intent.setDataAndType( Uri.fromFile( file ), ext );
      } else {
        intent.setDataAndType( Uri.fromFile( file ), "text/*" );
      }
    } else {
      intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP );
      // The authority is the package name plus ".provider", and it must match the provider
      // declared in the manifest or getUriForFile throws.
      Uri apkURI = FileProvider.getUriForFile( myself, myself.getApplicationContext().getPackageName()+".provider", file );
      if (!shortExt.equalsIgnoreCase("") && (ext != null)) {
        intent.setDataAndType( apkURI, ext );
      } else {
        intent.setDataAndType( apkURI, "text/*" );
      }
      // The read grant lets the chosen app open the content URI, which it could not read
      // otherwise.
      intent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );
    }

    myself.startActivity( Intent.createChooser( intent,
        "Choose an application!"
    ) );
  }



  /** Writes a line to the app's log. */
  public static void log(String message) {
    // Everything goes to logcat at debug level under the tag "Keyboard".
    android.util.Log.d("Keyboard", message);
  }

  /** Logs an exception with its stack trace and returns that trace. */
  public static String logException(Exception e) {
    // The trace is written to the log and also returned, so a caller can show or store the same
    // text.
    String trace = stackTraceString(e);
    log(trace);
    return trace;
  }

  /**
   * Debug logging hook; does nothing in this build
   * @param mS
   */
  public static void hlog(String mS) {
  }

  /**
   * Exception Logger
   * @param ex exception to use hlog() for
  */
  public static void hlog(Exception ex) {
    // The trace text is built as in stackTraceString, but it is handed to hlog(String), whose body
    // is empty, so nothing is written.
    StringWriter errors = new StringWriter();
    PrintWriter pWriter = new PrintWriter( errors );
    ex.printStackTrace( pWriter );
    pWriter.flush();
    hlog( errors.toString() );
  }


  public static String yesterday() {
    // One day is 86,400,000 ms. Timestamp.toString starts with yyyy-mm-dd in the default time
    // zone, so the first 10 characters are the date alone.
    Timestamp now = new Timestamp(System.currentTimeMillis() - (1000L*60*60*24));
    return now.toString().substring(0,10);
  }

  // Convenience
  public static String today() {
    // The first 10 characters of the Timestamp string are today's date in the default time zone.
    Timestamp now = new Timestamp(System.currentTimeMillis());
    return now.toString().substring(0,10);
  }

  public static String toLocalTimestamp(String utcTime) {
    String output = "";
    SimpleDateFormat simpleDateFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    try {
      // parse reads the text as a time in the default zone; adding that zone's offset then shifts
      // the wall-clock time, so 12:00:00 comes out as 13:00:00 where the zone is one hour ahead of
      // UTC.
      Date myDate = simpleDateFormater.parse(utcTime);
      // The offset is taken at the parsed instant, so daylight-saving time applies for that
      // moment.
      myDate.setTime(myDate.getTime() + TimeZone.getDefault().getOffset(myDate.getTime()));
      output = simpleDateFormater.format(myDate);
    } catch (ParseException e) {
    }
    // Text that does not parse returns "".
    return output;
  }

  public static String stackTraceString(Exception e) {
    StringWriter errors = new StringWriter();
    PrintWriter pWriter = new PrintWriter(errors);
    e.printStackTrace(pWriter);
    pWriter.flush();
    return errors.toString();
  }

  /**
   * Checks the given permission
   * @param myself requesting activity
   * @return If not yet set permissions, start the Inquiry popup in hopes that the user finds his way to set it, and
   *         then return false to be called again later.
   */
  public static boolean requestPermission(Activity myself, String permissionId) {
    // checkSelfPermission returns PERMISSION_GRANTED, which is 0, or a negative value when denied,
    // hence the comparison with 0.
    int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission( myself, permissionId );

    if (permissionCheck != 0) {
      // We will ask permission...
      hlog( "Permission: Requesting "+permissionId );
      // The request runs asynchronously and its answer arrives in the activity's
      // onRequestPermissionsResult with request code 1, so false means the caller must check again
      // later.
      android.support.v4.app.ActivityCompat.requestPermissions( myself, new String[]{permissionId},
              1
      );
      return false;
    }
    return true;
  }

  /**
   * Checks for two permissions and asks the user for the missing ones
   * @param myself requesting activity
   * @return If not yet set permissions, start the Inquiry popup in hopes that the user finds his way to set it, and
   *      return false, or, in case they are already set, return true
   */
  public static boolean requestTwoPermissions(Activity myself, String p1, String p2) {
    int setting1Check = android.support.v4.content.ContextCompat.checkSelfPermission( myself, p1 );
    int setting2Check = android.support.v4.content.ContextCompat.checkSelfPermission( myself, p2 );
    // Only the missing permissions are requested, all under request code 1; true is returned only
    // when both are already granted.
    if ((setting1Check == 0) && (setting2Check != 0)) {
      android.support.v4.app.ActivityCompat.requestPermissions( myself, new String[]{p2}, 1 );
      return false;
    } else if ((setting1Check != 0) && (setting2Check == 0)) {
      android.support.v4.app.ActivityCompat.requestPermissions( myself, new String[]{p1}, 1 );
      return false;
    } else if ((setting1Check != 0) && (setting2Check != 0)) {
      android.support.v4.app.ActivityCompat.requestPermissions(
          myself,
          new String[]{p1, p2},
          1
      );
      return false;
    } else {
      return true;
    }
  }

  /**
   * Enter an INTENT to grant the said permission of which you don't know if it's set or not
   * @param myself requesting activity
   * @return boolean if permission is set or not
   */
  public static boolean requestWriteSettings(Activity myself) {
    // Before API 23 WRITE_SETTINGS is granted at install, so no check is needed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      if (Settings.System.canWrite(myself)) {
        return true;
      } else {
        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        // The system settings screen for this package opens with request code 3; the user's choice
        // is not known until the activity is resumed, so the caller must check again.
        intent.setData(Uri.parse("package:" + myself.getPackageName()));
        myself.startActivityForResult(intent, 3);
        return false;
      }
    } else {
      return true;
    }
  }

  public static void openAutoStartSettings(Activity myself) {
    try {
      Intent intent = new Intent();
      String manufacturer = android.os.Build.MANUFACTURER;
      // The manufacturer is compared case-insensitively, and each match targets the vendor's own
      // settings activity by explicit component.
      if ("xiaomi".equalsIgnoreCase( manufacturer )) {
        intent.setComponent( new ComponentName( "com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity" ) );
      } else if ("oppo".equalsIgnoreCase( manufacturer )) {
        intent.setComponent( new ComponentName( "com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity" ) );
      } else if ("vivo".equalsIgnoreCase( manufacturer )) {
        intent.setComponent( new ComponentName( "com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity" ) );
      } else if ("Letv".equalsIgnoreCase( manufacturer )) {
        intent.setComponent( new ComponentName( "com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity" ) );
      } else if ("Honor".equalsIgnoreCase( manufacturer )) {
        intent.setComponent( new ComponentName( "com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity" ) );
      }
      // For other manufacturers the intent has neither component nor action. Starting it only when
      // queryIntentActivities finds a match avoids ActivityNotFoundException when the vendor
      // activity is absent.
      if (myself.getPackageManager().queryIntentActivities( intent,
          PackageManager.MATCH_DEFAULT_ONLY
      ).size()>0) {
        myself.startActivity( intent );
      }
    } catch (Exception e) {
      // Any other failure, such as a SecurityException from an activity that is not exported, is
      // only logged.
      Log.e( "exc", String.valueOf( e ) );
    }
  }
  public static boolean isAutoStartVendor() {
    String manufacturer = android.os.Build.MANUFACTURER;
    // These manufacturer names must stay in sync with the branches in openAutoStartSettings.
    return "xiaomi".equalsIgnoreCase(manufacturer) ||  "oppo".equalsIgnoreCase(manufacturer) || "vivo".equalsIgnoreCase(manufacturer) || "Letv".equalsIgnoreCase(manufacturer) || "Honor".equalsIgnoreCase(manufacturer);
  }


  public static boolean isCharging(Context ctx) {
    // Registering a null receiver for the sticky battery broadcast returns its last intent without
    // registering anything.
    Intent intent = ctx.registerReceiver( null, new IntentFilter( Intent.ACTION_BATTERY_CHANGED ) );
    int status = intent.getIntExtra( BatteryManager.EXTRA_STATUS, -1 );
    boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING;
    int chargePlug = intent.getIntExtra( BatteryManager.EXTRA_PLUGGED, -1 );
    boolean usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
    boolean acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;
    // Any one condition counts: the status says charging, or the device is plugged into USB or AC.
    // A full battery on AC still returns true.
    isCharging = usbCharge || acCharge || isCharging;
    return isCharging;
  }

  public static long freeStorageBytes() {
    // Free space is measured on the data partition that holds the app's internal files.
    StatFs fs = new StatFs(Environment.getDataDirectory().getPath());
    // The cast makes the multiply use long arithmetic: 4096-byte blocks times 3,000,000 blocks is
    // 12,288,000,000, which would overflow an int.
    return fs.getBlockSize()*(long)fs.getAvailableBlocks();
  }

  public static void moveToBack(Context c) {
    ((Activity)c).moveTaskToBack(true);
  }

  public static void blockScriptRanges(EditText editor) {
    InputFilter filter = new InputFilter() {

      private boolean isAllowed(char c) {
        // Rejects characters in these ranges (Greek up to Khmer and others,
        // Kangxi Radicals, Kana and Bopomofo, CJK Unified Ideographs, Yi to Hangul,
        // Arabic Presentation Forms-A and -B)
        if ((c >= '\u0370') && (c < '\u19FF')) return false;
        // Each upper bound is exclusive, so a character equal to the upper bound is let through.
        if ((c >= '\u2F00') && (c < '\u2FDF')) return false;
        if ((c >= '\u3040') && (c < '\u31FF')) return false;
        if ((c >= '\u4E00') && (c < '\u9fFF')) return false;
        if ((c >= '\uA000') && (c < '\uD7AF')) return false;
        if ((c >= '\uFB50') && (c < '\uFDFF')) return false;
        if ((c >= '\uFE70') && (c < '\uFEFF')) return false;

        return true;
      }

      @Override
      public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // The filter contract: returning null keeps the typed text unchanged, and returning a
        // sequence replaces source[start, end).
        StringBuilder result = new StringBuilder(end-start);
        boolean bAllowAll = true;
        for (int i = start; i<end; i++) {
          char c = source.charAt(i);
          if (isAllowed(c)) {
            result.append(c);
          } else {
            bAllowAll = false;
          }
        }

        // Returning null when nothing was removed avoids building a replacement and keeps the
        // source spans untouched.
        if (bAllowAll) return null;
        else {
          // restore the spans
          if (source instanceof Spanned) {
            SpannableString sp = new SpannableString(result);
            // Spans are copied from the first result.length() characters of the source range onto
            // the filtered text at offset 0.
            TextUtils.copySpansFrom((Spanned)source, start, start + result.length(), null, sp, 0);
            return sp;
          } else {
            return result;
          }
        }
      }
    };

    // setFilters replaces every filter already on the editor, such as a length limit, rather than
    // adding to them.
    editor.setFilters(new InputFilter[] {filter});
  }


  public static void downloadFile(Context context, String sourceFile, String toFile) throws IOException {
      // Empty arguments, and a target file that already exists, return quietly; an existing target
      // is never downloaded again.
      if (sourceFile.equals("")) return;
      if (toFile.equals("")) return;
      if ((new FileHelper()).fileExists( toFile )) return;
      // The URL is listed for the duration of the download and removed in finally, on success and
      // on failure alike.
      downloadingUrls.add(sourceFile);
      AppUtils.hlog("Image: Downloading is "+downloadingUrls.size()+","+downloadingUrls);

      // The parent directories are created so the FileOutputStream below can open the target.
      new File(toFile).getParentFile().mkdirs();

      BufferedInputStream in = null;
      FileOutputStream fout = null;
      try {
          in = new BufferedInputStream(HttpRequest.openStream(sourceFile));
          fout = null;
          File outputFile = new File(toFile);
          fout = new FileOutputStream(outputFile);

          final byte data[] = new byte[1024];
          int count;
          while ((count = in.read(data, 0, 1024)) != -1) {
              fout.write(data, 0, count);
          }
      } catch (IOException e) {
          // The streams are closed before deleting, so a truncated file is not left behind for the
          // exists check above to treat as complete.
          if (in!=null) in.close();
          if (fout!=null) fout.close();
          FileHelper.deleteFile( toFile );
          throw e;
      } finally {
        if (in!=null) in.close();
        if (fout!=null) fout.close();
        downloadingUrls.remove(sourceFile);
      }

  }

  /**
   * A missing or unreadable file, or any other failure, ends in a Popup showing the error message
   * instead of an exception.
   */
  static public void shareAudio(Context context, String fullSourceFileNameWithPath, String subject, String body) {
    try {
      Intent intent = new Intent(android.content.Intent.ACTION_SEND);

      intent.setType("audio/mp3");
      intent.putExtra(Intent.EXTRA_SUBJECT, subject);
      intent.putExtra(Intent.EXTRA_TEXT, body);


      File sendFile = new File(fullSourceFileNameWithPath);

      if (sendFile.exists()) {
        if (!sendFile.canRead()) {
          throw new Exception("File cannot be read!");
        }
      } else {
        throw new Exception("File does not exist!");
      }

      // The FileProvider authority is the same package-name-plus-".provider" form used in
      // openFile; the read grant lets the receiving app open the stream.
      intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", sendFile));
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      context.startActivity(Intent.createChooser(intent, "Share by..."));
    } catch (Exception e) {
      new Popup(context, null, "Error sharing document: " + e.getLocalizedMessage(), "OK");
    }
  }

  // The cache file's path is the cache dir plus "/"+cName.
  static final ArrayList<String> pendingFiles = new ArrayList<>();
  /**
   * URLs currently being fetched by downloadFile; callers may read this list to see downloads in
   * progress.
   */
  public static ArrayList<String> downloadingUrls = new ArrayList<>();

  /**
   * Downloads URL to the internal file fileName and to the cache file cName.
   * A cache file younger than mCache minutes is copied instead of downloading.
   */
  public static void downloadWithCache(Context thisCx, String fileName, String URL, String cName, int mCache) throws IOException {
    FileHelper fh = new FileHelper();

    // Another call holds this cache name, so this one polls every 100 ms for up to 10 seconds; an
    // interrupt returns without downloading or copying.
    if (pendingFiles.contains(cName)) {
      hlog("URL: waiting for file "+cName);
      long cp = uptime();
      while ((uptime() - cp < 10000) && (pendingFiles.contains(cName))) {
        try {
          Thread.sleep(100);
        } catch (InterruptedException e) {
          return;
        }
      }
      // After the wait the entry is removed even if the other call never released it, so a stuck
      // entry cannot block this name forever.
      synchronized (pendingFiles) {
        if (pendingFiles.contains(cName)) pendingFiles.remove(cName);
      }
    }
    try {
      // The cache is consulted only when mCache is positive and the cache file exists; otherwise
      // control falls through to the download.
      if ((cName != "") && (mCache>0)) {
        if (fh.fileExists(getCacheDirPath(thisCx)+"/"+cName)) {
          File inputFile = new File(getCacheDirPath(thisCx)+"/"+cName);
          Date lastModified = new Date(inputFile.lastModified());

          Date today = new Date();
          // The age is in whole seconds and is compared with mCache minutes: with mCache 5 the
          // limit is 300 s, so a file 200 s old is used.
          long diffSeconds = (today.getTime()-lastModified.getTime())/1000;

          hlog("Cache: now is "+today.getTime()+" modified is "+lastModified.getTime());
          if (diffSeconds < (mCache*60)) {
            synchronized (pendingFiles) {
              // An empty fileName means the caller wanted only the cache filled, so a fresh cache
              // file finishes the call.
              if (fileName.equals("")) {
                pendingFiles.remove(cName);
                hlog("URL: Returning - cache file exists!");
                return;
              }
            }
            hlog("URL Soft: Loading from cache " + cName + " - diff was " + diffSeconds);
            File cacheFile = new File(getCacheDirPath(thisCx)+"/"+cName);
            // getFileStreamPath resolves fileName inside the app's internal files directory, where
            // the cached bytes are copied.
            File existingFile = thisCx.getFileStreamPath(fileName);
            InputStream in = new FileInputStream(cacheFile);
            OutputStream out = null;
            try {
              out = new FileOutputStream(existingFile);
              byte[] buf = new byte[1024];
              int len;
              while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
              }
            } finally {
              in.close();
              if (out != null) out.close();
            }
            hlog("URL: Not loading " + fileName + " from cache: Difference was " + diffSeconds + " cachename was " + cName + " minutes was " + mCache);
            // A fresh cache copy ends the call without any network access.
            return;
          }
        } else {
          hlog("URL: Cache: File " + cName+ " didn't exist.");
        }
      }
    } catch (IOException e){
      hlog("URL: IO Exception:"+e.toString());
      // Cache read errors are logged and passed on to the caller.
      throw e;
    }
    boolean busy;
    // Checking and adding under one lock means exactly one call claims the name; a call that loses
    // the race goes through this method again and waits at the top.
    synchronized (pendingFiles) {
      busy = pendingFiles.contains(cName);
      if (!busy) pendingFiles.add(cName);
    }
    if (busy) {
      downloadWithCache(thisCx, fileName, URL, cName, mCache);
      return;
    }

    BufferedInputStream in = null;
    FileOutputStream fout = null;
    FileOutputStream cache = null;
    try {
      hlog("URL: downloading file "+cName);
      in = new BufferedInputStream(HttpRequest.openStream(URL));
      // An empty fileName writes only the cache file, and an empty cName writes only the internal
      // file.
      if (!fileName.equals("")) fout = new FileOutputStream(thisCx.getFileStreamPath(fileName));
      if (!cName.equals("")) cache = new FileOutputStream(new File(getCacheDirPath(thisCx)+"/"+cName));

      final byte data[] = new byte[1024];
      int count;
      while ((count = in.read(data, 0, 1024)) != -1) {
        if (!fileName.equals("")) if (fout!=null) fout.write(data, 0, count);
        if (cache!=null) cache.write(data, 0, count);
      }
    } catch (IOException e) {
      synchronized (pendingFiles) {
        // The claim is released first so waiting callers can stop polling; the partial cache file
        // is then deleted so it is never taken as fresh. The internal file is not deleted.
        pendingFiles.remove(cName);
      }

      if (cache!=null) cache.close();
      fh.deleteFile(getCacheDirPath(thisCx)+"/"+cName);
      hlog("URL: IO Exception 2:"+e.toString());
      throw e;
    } finally {
      if (in!=null) in.close();
      if (fout!=null) fout.close();
      if (cache!=null) cache.close();
      // The claim is released again here; removing a name already removed in the catch block does
      // nothing.
      synchronized (pendingFiles) {
        pendingFiles.remove(cName);
      }
      hlog("URL: finished downloading file "+cName);
    }

  }

  /**
   * Instances come only from the static open methods. Reading through breader and l1_breader moves
   * two independent positions over the same data: readLine advances the first, readByte and the
   * numeric reads advance the second, and only skipBytes moves both.
   */
  public static class FileHelper {
      private Context context;
      private InputStream inputStream;
      private InputStream l1_inputStream;
      private FileOutputStream outputStream;
      private InputStreamReader reader;
      private InputStreamReader l1_reader;
      private BufferedReader breader;
      private BufferedReader l1_breader;
      private BufferedWriter writer;
    private String fileName;
      /**
       * Set to true when readByte or readLine reaches the end; nothing resets it.
       */
      public boolean endOfFile = false;

    /**
     * Opens the given raw resource. It is to be read in latin1 byte wise
     * @param app_context
     * @param fileResourceId
     * @return the helper, or null if the resource could not be opened
     */
    public static FileHelper openResource(Context app_context, int fileResourceId) {
      try {
        FileHelper tbr = new FileHelper();
        tbr.fileName="";
        tbr.inputStream = app_context.getResources().openRawResource(fileResourceId);
        // The resource is opened a second time so the ISO-8859-1 reader keeps its own position
        // apart from the line reader.
        tbr.l1_inputStream = app_context.getResources().openRawResource(fileResourceId);
        tbr.reader = new InputStreamReader( tbr.inputStream );
        tbr.l1_reader = new InputStreamReader( tbr.l1_inputStream, "ISO-8859-1");
        tbr.breader = new BufferedReader( tbr.reader );
        tbr.l1_breader = new BufferedReader( tbr.l1_reader );
        return tbr;
      } catch ( Exception ex ) {
        hlog("OpenFile Warning: could not open ressource "+fileResourceId);
        // Failure to open returns null instead of throwing, so callers must check the result.
        return null;
      }
    }

    /**
     * Opens the given named file. It is to be read in latin1 byte wise
     * @param app_context
     * @param fileName
     * @return
     */
    static public FileHelper openInternalFile(Context app_context, String fileName) throws FileNotFoundException, UnsupportedEncodingException {
      FileHelper tbr = new FileHelper();
      tbr.fileName=fileName;
      tbr.context=app_context;
      hlog("The File Input Stream: Opening "+fileName);
      // The path is relative to the app's files directory; a missing file throws
      // FileNotFoundException.
      tbr.inputStream = new FileInputStream(new File(app_context.getFilesDir()+"/"+fileName));
      tbr.l1_inputStream = new FileInputStream(new File(app_context.getFilesDir()+"/"+fileName));
      tbr.reader = new InputStreamReader( tbr.inputStream );
      tbr.l1_reader = new InputStreamReader( tbr.l1_inputStream, "ISO-8859-1");
      tbr.breader = new BufferedReader( tbr.reader );
      tbr.l1_breader = new BufferedReader( tbr.l1_reader );
      return tbr;
    }

    /**
     * Opens the file at the given path for reading
     * @param path
     * @return
     */
    static public FileHelper openReader(String path) throws FileNotFoundException, UnsupportedEncodingException {
      FileHelper tbr = new FileHelper();
      File f = new File(path);
      // The path is used as given, and fileName stays null, so close warnings print "null".
      tbr.inputStream = new FileInputStream(f);
      tbr.reader = new InputStreamReader( tbr.inputStream );
      tbr.breader = new BufferedReader( tbr.reader );
      tbr.l1_inputStream = new FileInputStream(f);
      tbr.l1_reader = new InputStreamReader( tbr.l1_inputStream, "ISO-8859-1");
      tbr.l1_breader = new BufferedReader( tbr.l1_reader );
      return tbr;
    }

    public static void copyInternalFile(Context cx, String fromFileName, String toFileName) throws java.io.IOException {
      hlog("Copying " + fromFileName + " to " + toFileName);

      File sourceFile=cx.getFileStreamPath(fromFileName);
      File destinationFile=cx.getFileStreamPath(toFileName);

      InputStream in =new FileInputStream(sourceFile);
      OutputStream out=null;
      try {
        // An existing destination is overwritten; both names are resolved in the files directory.
        out=new FileOutputStream(destinationFile);

        //copy the bits from instream to outstream
        byte[] buf = new byte[1024];
        int len;
        while ((len = in .read(buf)) > 0) {
          out.write(buf, 0, len);
        }
      } finally {
        in .close();
        if (out!=null) out.close();
      }
    }

    static public FileHelper openInternalWriter(Context app_context, String fileName) {
      FileHelper tbr = new FileHelper();
      try {
        // If opening fails, the warning is logged and the returned helper has no writer set.
        tbr.outputStream = new FileOutputStream(new File(app_context.getFilesDir() + "/" + fileName));
        tbr.writer = new BufferedWriter(new OutputStreamWriter(tbr.outputStream, "ISO-8859-1"));
      } catch (Exception ex) {
        hlog("Warning: could not open file for writing " + tbr.fileName);
      }
      return tbr;
    }

    static public FileHelper openWriter(String fileName) throws FileNotFoundException, UnsupportedEncodingException{
      FileHelper tbr = new FileHelper();
      File f = new File(fileName);
      hlog("Writing File to "+fileName);
      // FileOutputStream truncates an existing file at this path.
      tbr.outputStream = new FileOutputStream(f);
      tbr.writer=new BufferedWriter(new OutputStreamWriter(tbr.outputStream,"ISO-8859-1"));
      return tbr;
    }

      public static void copyToExternal(Context cx, String fromFileName, String toFileName) throws java.io.IOException {
          hlog("1Copying now "+cx.getFilesDir().toString()+"/"+fromFileName+" to "+Environment.getExternalStorageDirectory().toString()+"/"+toFileName);

          // The source is in the internal files directory, and the destination is at the root of
          // external storage.
          File sourceFile=new File(cx.getFilesDir().toString()+"/"+fromFileName);
          File destinationFile=new File(Environment.getExternalStorageDirectory().toString()+"/"+toFileName);

          InputStream in =new FileInputStream(sourceFile);
          OutputStream out=new FileOutputStream(destinationFile);

          //copy the bits from instream to outstream
          byte[] buf = new byte[1024];
          int len;
          while ((len = in .read(buf)) > 0) {
              out.write(buf, 0, len);
          }
          in .close();
          out.close();
      }

      public static void deleteInternalFile(Context ctx, String fileName) {
          File fileToDelete = new File(ctx.getFilesDir()+"/"+fileName);
          // The result of delete is ignored, so a missing file passes silently.
          fileToDelete.delete();
      }

      public static boolean fileExists(String fileName){
          File f = new File(fileName);

          // exists is also true for a directory at this path.
          if(f.exists()) return true;
          else return false;
      }

      public static void logFileState(Context ctx, String fileName) throws FileNotFoundException, UnsupportedEncodingException {
          // Opening throws if the file is missing; otherwise the helper is closed right away, so
          // only the file's presence is checked.
          FileHelper fh = FileHelper.openInternalFile(ctx, fileName);
          hlog( "Debug was false and file was "+fh );
          fh.close();
      }

      public static boolean deleteFile(String pathName) {
          return new File(pathName).delete();
      }

      /**
       * Drops a trailing character that is not allowed in file names
       */
      public static InputFilter fileNameFilter() {
          return new InputFilter() {
              @Override
              public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                  // Only the last character of source is examined: typing '?' gives source "?",
                  // which is replaced by an empty sequence, and returning null keeps the input.
                  if (source.length() < 1) return null;
                  if ("?:\"*|/\\<>".indexOf(source.charAt(source.length() - 1)) > -1) {
                      return source.subSequence(0, source.length() - 1);
                  }
                  return null;
              }
          };
      }

      public int readByte() throws IOException {
          int by = -1;
          by = l1_breader.read();
          if (by==-1) this.endOfFile=true;
          return by;
      }

      public void writeInt(int i) throws Exception {
          // Negative values are mapped to their unsigned 32-bit form: -1 becomes 4294967295, which
          // is written as four 0xFF bytes.
          if (!(i<0)) writeLong(i); else writeLong(((long)i)+4294967296l);
      }

      public void writeLong(long l) throws Exception {
          // Writes 4 bytes, little endian
          try {
              // Bytes go out lowest first: 16909060 (0x01020304) is written as 04 03 02 01.
              writeShort((short)(l %256));
              writeShort( (short)((l/256) % 256) );
              writeShort( (short)((l/(256*256)) % 256) );
              writeShort( (short)((l/(256*256*256)) % 256) );
          } catch ( Exception ex ) {
              throw new Exception("Error in ReadInt: "+ex.getLocalizedMessage());
          }
      }

      public void writeShort(short s) throws IOException {
          // write(int) writes one char; the ISO-8859-1 encoder turns values 0–255 into the same
          // single byte, which is what writeLong and writeUnsignedShort rely on.
          writer.write(s);
      }

      public void writeLine(String s) throws IOException {
          // Flushing first sends the writer's buffered bytes to the stream, so this line follows
          // them in file order.
          writer.flush();
          s+="\n";
          // The line bypasses the ISO-8859-1 writer and is encoded with the platform default
          // charset.
          outputStream.write((s).getBytes());
      }

      public void writeUnsignedShort(int s) throws Exception {
          try { // high byte first
              // Byte order here is high byte first, the reverse of readUnsignedShort: 258 is
              // written as 01 02.
              short low = (short)(s %256);
              writeShort( (short)((s/256) % 256) );
              writeShort( low );
          } catch ( Exception ex ) {
              throw new Exception("Error in ReadInt: "+ex.getLocalizedMessage());
          }
      }

      public void writeShortAsUnsigned(short s) throws Exception {
          // Negative values are mapped to unsigned 16 bits first: -2 becomes 65534, written as FF
          // FE.
          if (!(s<0)) writeUnsignedShort(s); else writeUnsignedShort(s+65536);
      }

      public void close() {
          if (writer!=null) {
              // Each close is in its own try, so one failure is logged and does not stop the
              // others.
              try {
                  writer.close();
              } catch (Exception ex) {
                  hlog("Warning: could not close file " + this.fileName);
              }
          }
          if (inputStream !=null) {
              try {
                  inputStream.close();
              } catch (Exception ex) {
                  hlog("Warning: could not close file " + this.fileName);
              }
          }
          if (l1_inputStream !=null) {
              try {
                  l1_inputStream.close();
              } catch (Exception ex) {
                  hlog("Warning: could not close file " + this.fileName);
              }
          }
          if (outputStream !=null) {
                try {
                    outputStream.close();
                } catch (Exception ex) {
                    hlog("Warning: could not close file " + this.fileName);
                }
          }
      }

      public void skipBytes(long l) throws IOException {
          // Both positions advance by l characters, which equals l bytes on the ISO-8859-1 side.
          breader.skip(l);
          l1_breader.skip(l);
      }

      public long readInt() throws Exception {
          // Reads 4 bytes, little endian
          int b1, b2, b3, b4;
          try {
              b1 = readByte();
              b2 = readByte();
              b3 = readByte();
              b4 = readByte();
          } catch ( Exception ex ) {
              throw new Exception("Error in ReadInt: "+ex.getLocalizedMessage());
          }
          // A missing byte in any position returns -1; otherwise the bytes are combined lowest
          // first, so 04 03 02 01 gives 0x01020304.
          if ((b1==-1) || (b2==-1) || (b3==-1) || (b4==-1)) return (long)-1;
          else return b1|(b2<<8)|(b3<<16)|(b4<<24);
      }

      public int readSignedInt() throws Exception {
          long l = readInt();
          // The unsigned readInt value is turned into a signed int for callers that store signed
          // 32-bit numbers.
          return (int) (l>2147483647? l-4294967295l:l);
      }

      public short readShort() throws Exception, IOException {
          int s;
          s = readUnsignedShort();
          // Unsigned 16-bit values above 32767 become negative: 40000 gives -25536, and 65535
          // gives -1.
          return (short)(s>32767? s-65536:s);
      }

      public int readUnsignedShort() throws Exception {
          // Reads 2 bytes, little endian
          int b1, b2;
          try {
              b1 = readByte();
              b2 = readByte();
          } catch ( Exception ex ) {
              throw new Exception("Error in ReadInt: "+ex.getLocalizedMessage());
          }
          // Low byte first: bytes 02 01 give 0x0102, which is 258; a missing byte gives -1.
          if ((b1==-1) || (b2==-1)) return -1;
          else return b1|(b2<<8);
      }

      public String readLine() throws Exception {
          String readedData = null;
          try {
              // Lines come from the default-charset reader; null at end of data sets endOfFile.
              readedData = breader.readLine();
              if (readedData==null) this.endOfFile=true;
          } catch (Exception ex) {
              hlog("Warning: could not read from file " + this.fileName);
              // The original exception is replaced by a generic one after logging, so its cause is
              // not passed to the caller.
              throw new Exception("ReadLine error");
          }
          return readedData;
      }
  }

}

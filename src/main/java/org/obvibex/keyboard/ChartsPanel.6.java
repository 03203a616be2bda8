/*
 * Builds the detail screen for the song held in chart, inside container. The screen shows the
 * cover with a play overlay, then the title, country flag, artist and age text, then the like and
 * dislike counts with a percentage and a play count, then the favourite, subscribe and share
 * icons, and then a comment list with a send box. Widgets that open nested views push closing
 * runnables onto the shared backStack. Static state is shared by all instances: the players array,
 * the lazily made handler, the queue of song ids to play next and the list of subscribed chat ids.
 * chart and container must be set before showChart runs, because the view is rebuilt from scratch
 * on each call.
 */
package org.obvibex.keyboard;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import app.util.AppUtils;
import app.util.CountryLookup;
import app.util.ImageSelector;
import app.util.Popup;
import java.util.ArrayList;
import org.obvibex.keyboardpro.R;

public class ChartsPanel {
	/**
	 * Plain value holder for one chart row. The screen shows likes next to the thumb-up button and
	 * likes_2 next to the thumb-down button. It shows comments as the play count. A negative likes
	 * value hides the whole rating row.
	 */
	static public class ChartEntry {
		ChartEntry() {
		}
		/**
		 * Copies every argument into the field of the same name. The no-argument constructor
		 * leaves all fields at their zero or empty defaults.
		 */
		ChartEntry(int songId, int chatId, String title, String artist, String coverUrl, int likes, int likes_2, int comments, String country, int record, boolean hasCover) {
			this.songId = songId;
			this.chatId = chatId;
			this.title = title;
			this.artist = artist;
			this.coverUrl = coverUrl;
			this.likes = likes;
			this.likes_2 = likes_2;
			this.comments = comments;
			this.country = country;
			this.record = record;
			this.hasCover = hasCover;
		}
		int songId = 0;
		int chatId = 0;
		boolean hasCover = false;
		String title = "";
		String artist = "";
		String coverUrl = "";
		int likes = 0;
		int likes_2 = 0;
		int comments = 0;
		String country = "";
		int record = 0;
	}
	Context context;
	KeyboardWidget keyboard;
	private ArrayList<Runnable> backStack;
	TextView titleView;
	/**
	 * Set to MODE_SONG when the detail screen is built.
	 */
	int chartType2;
	LinearLayout container;
	ChartEntry chart;
	EditText searchField2; 
	int pageIndex2 = 0;
	private ProgressBar progressBar;
	/**
	 * Its size is passed to loadCover as the requested cover size.
	 */
	ImageSelector throttle = new ImageSelector(true, 500);
	Runnable onDone;
	boolean loading = false;
	/**
	 * Static and shared by all panels; activePlayer indexes the player that showChart checks
	 * before starting playback.
	 */
	static Recorder[] players;
	/**
	 * Created on first need inside a runOnUiThread block, so it binds to the main looper. It holds
	 * the delayed auto-advance runnable until that runnable runs or is cancelled.
	 */
	static Handler handler;
	int overlayColor = Color.argb(120, 220, 220, 220);
	ImageButton prevButton;
	ImageButton dislikeButton;
	/**
	 * Subscribed chat ids, searched one by one to decide which subscribe icon to show.
	 */
	static ArrayList<Long> subscriptionIds = new ArrayList<>();
	public boolean autoAdvance = true;
	int appRatedState = -1;
	private ChartLoader chartLoader;
	ImageView iconView;
	int category = 1;
	String countryCode = "";
	/**
	 * Static so that only the most recent enlarged-cover overlay is tracked. Its close runnable
	 * sets it back to null.
	 */
	static RelativeLayout overlayLayout;
	static int MODE_SONG = 2;
	static int TYPE_CHARTS = 3;
	static int CAT_TOP = 1;
	static int CAT_COUNT = 7;
	static int activePlayer = 0;
	//shows the details of one chart song with its comments
	private void showChart(boolean recursive, final boolean force) {
		// Captured as a final local so that listeners created below keep this entry even if the
		// chart field later points at another song.
		final ChartEntry item = chart;
		// Clears the previous screen before the null check, so a null chart leaves an empty
		// container.
		container.removeAllViews();
		String date = "";
		chartType2 = MODE_SONG;
        if (item == null) {
	        return;
        }
        // The age text shown under the artist is computed from the entry's coverUrl field.
        date = formatReleaseAge(item.coverUrl);
        
    	Display display = ((Activity) context).getWindowManager().getDefaultDisplay(); 
    	// The screen width drives the padding of the text column further down.
    	int width = display.getWidth();
    	int height = display.getHeight();
        ScrollView scroll = new ScrollView(context);
    	LinearLayout list = new LinearLayout(context);
    	list.setOrientation(LinearLayout.VERTICAL);

    	LinearLayout panelRoot2 = new LinearLayout(context);
    	panelRoot2.setOrientation(LinearLayout.HORIZONTAL);
		panelRoot2.setPadding(0, 0, 0, Keyboard.companion.dpToPx(15));
    	
    	LinearLayout panelRoot = new LinearLayout(context);
    	panelRoot.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        panelRoot.setOrientation(LinearLayout.VERTICAL);
        
        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.HORIZONTAL);
        panel.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The cover and the play overlay are both added to this RelativeLayout without position
        // rules. Both therefore sit at its top-left corner, and the play icon covers the image.
        RelativeLayout icon = new RelativeLayout(context);
		ImageView imageView = new ImageView(context);
        imageView.setImageResource(R.drawable.cdempty);
        imageView.setClickable(true);
        // An uploaded cover takes priority. Otherwise, when the song has a chat id, that user's
        // image is loaded. If neither applies, the empty CD drawable stays.
        if (item.hasCover) {
	        Keyboard.companion.loadCover(
	        	context,
	        	backStack,
	        	imageView,
	        	item.songId,
	        	throttle.size,
	        	R.drawable.cdempty
	        );
        } else if (item.chatId > 0) {
	        Keyboard.companion.loadUserImage(
	        	context,
	        	backStack,
	        	imageView,
	        	item.chatId,
		        true,
	        	Keyboard.companion.scaledSize(45),
	        	R.drawable.cdempty
	        );
        }
        icon.addView(imageView, new LinearLayout.LayoutParams(
            Keyboard.companion.scaledSize(45),
            Keyboard.companion.scaledSize(45)
        ));
		ImageView play = new ImageView(context);
		int rated = appRatedState;

		// Completion callback passed to setupPlayButton and playChart. When it runs it hops to the
		// UI thread, shows the play icon and, if autoAdvance is on, switches it to the play-next
		// icon. It then plans to advance to the next song.
		Runnable later = new Runnable() {
			@Override
			public void run() {
				// Keeps a reference to the outer runnable so that a tap on the play-next icon can
				// hand this same callback back to setupPlayButton. Later playbacks then end in the
				// same way.
				final Runnable self = this;
				((Activity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						AppUtils.log("After Playback!");
						play.setVisibility(View.VISIBLE);
						if (!autoAdvance) {
							return;
						}
						// Takes the head of selectedIds under its lock and plays it through
						// clickMatchingKey. For example, with a queue of [42, 7], song 42 is
						// clicked and [7] remains for the next round. An empty queue falls through
						// to NoOpHelper.attachContext instead. Nothing happens when chartLoader is
						// null.
						final Runnable changeImage = new Runnable() {
							@Override
							public void run() {
								if (play != null) {
									play.setImageAlpha(0);
								}
								if (chartLoader != null) {
									synchronized (selectedIds) {
										if (selectedIds.size() >= 1) {
											int songID = selectedIds.get(0);
											selectedIds.remove(0);
											AppUtils.log("Removing 1 of playnext.");
											clickMatchingKey(chartLoader, songID);
										} else {
											NoOpHelper.attachContext(context);
										}
									}
								}
							}
						};
						AppUtils.log("Playall: setting Image Resource to mic");
						play.setImageResource(R.drawable.playnext);
						play.setImageAlpha(255);
						// A tap cancels the pending advance before rewiring the button. Without
						// the removeCallbacks call, the queued song would still start five seconds
						// after playback ended.
						play.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								//cancel scheduled update
								if (handler != null) {
									handler.removeCallbacks(changeImage);
								}
								setupPlayButton(play, self);
								play.setImageAlpha(255);
							}
						});
						if (handler == null) {
							handler = new Handler();
						}
						//advance to the next queued song after 5 seconds
						handler.postDelayed(changeImage, 5000);
					}
				});
			}
		};
        setupPlayButton(play, later);
		//LONG-PRESS to see the icon BIGGER!
		play.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// The overlay is attached to the first child of the activity's content view, so it
				// covers the whole screen rather than only this panel.
				RelativeLayout contentView = (RelativeLayout)((ViewGroup)((Activity) context).findViewById(android.R.id.content)).getChildAt(0);
				// Closer for the overlay. It removes itself from backStack first so that a back
				// step does not run it a second time, then detaches the overlay and clears the
				// static reference.
				Runnable reloadContentView = new Runnable() {
					@Override
					public void run() {
						backStack.remove(this);
						if (overlayLayout != null) {
							overlayLayout.removeAllViews();
							contentView.removeView(overlayLayout);
							overlayLayout.setVisibility(View.GONE);
							overlayLayout = null;
						}
					}
				};
				// Pushing the closer lets back navigation dismiss the overlay. The overlay's own
				// click listener runs the same closer.
				backStack.add(reloadContentView);

				overlayLayout = new RelativeLayout(context);
				overlayLayout.setClickable(true);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT , ViewGroup.LayoutParams.MATCH_PARENT);
				overlayLayout.setLayoutParams(params);
				overlayLayout.setBackgroundColor(Color.argb(240, 50, 50, 50));
				overlayLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						reloadContentView.run();
					}
				});
				contentView.addView(overlayLayout);
				
				iconView = new ImageView(context);
				try {
					// Reuses the drawable already loaded into the small cover and shows it at a
					// centred size of 250 dp. A failure here only shows a memory popup, and the
					// empty overlay stays open.
					iconView.setImageDrawable(imageView.getDrawable());
				} catch (Exception e) {
					Popup popup = new Popup(context, backStack, "Cannot load the picture: not enough memory.", Keyboard.companion.resString(R.string.OK));
				}
				RelativeLayout.LayoutParams pictui = new RelativeLayout.LayoutParams(Keyboard.companion.dpToPx(250), Keyboard.companion.dpToPx(250));
				pictui.addRule(RelativeLayout.CENTER_IN_PARENT);
				iconView.setLayoutParams(pictui);
				overlayLayout.addView(iconView);
				return true;
			}
		});
        icon.addView(play, new LinearLayout.LayoutParams(
            Keyboard.companion.scaledSize(45),
            Keyboard.companion.scaledSize(45)
        ));
        panel.addView(icon, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		LinearLayout rightSide = new LinearLayout(context);
		// Padding is a share of the screen width. On a 1080-pixel-wide display this gives left 21,
		// top 10 and right 14 pixels, with bottom 0.
		rightSide.setPadding((int) (((double) width) * 0.02), (int) (((double) width) * 0.01), (int) (((double) width) * 0.013), 0);
		rightSide.setOrientation(LinearLayout.VERTICAL);
		
		LinearLayout titleLine = new LinearLayout(context);
		titleLine.setOrientation(LinearLayout.HORIZONTAL);
	    ImageView flag = new ImageView(context);
		//flag of the song's country
	    flag.setImageResource(CountryLookup.forCode(item.country).flagResource(context));
    	LinearLayout.LayoutParams flagParams = new LinearLayout.LayoutParams(
    		Keyboard.companion.unitSize(5),
    		Keyboard.companion.unitSize(4)
    	);
		flagParams.setMargins(0, 0, 0, 0);
		flag.setClickable(true);

		// Tapping the flag opens the top category of the charts, filtered to this song's country.
		flag.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		category = CAT_TOP;
        		countryCode = item.country;
        		openCharts(false, TYPE_CHARTS, false);
        	}
        });
		flag.setScaleType(ScaleType.CENTER_CROP);
		titleLine.addView(flag, flagParams);
		
		TextView title = Keyboard.companion.createLabel(context, "");
		title.setText(AppUtils.toSpannable(item.title));
		title.setPadding(Keyboard.companion.dpToPx(10), 0, 0, 0);
	    title.setSingleLine(true);
	    title.setEllipsize(TextUtils.TruncateAt.END);
	    title.setTextSize(TypedValue.COMPLEX_UNIT_PX, Keyboard.companion.scaledSize(7));
		titleLine.addView(title, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		rightSide.addView(titleLine);

		LinearLayout artistLine = new LinearLayout(context);
		artistLine.setOrientation(LinearLayout.HORIZONTAL);

		TextView artist = Keyboard.companion.createLabel(context, Keyboard.companion.resString(R.string.von)+" "+item.artist);
	    artist.setTextSize(TypedValue.COMPLEX_UNIT_PX, Keyboard.companion.scaledSize(7));
	    artist.setSingleLine(true);
	    artist.setEllipsize(TextUtils.TruncateAt.END);
	    artist.setTextColor(Color.rgb(100, 0, 0));
	    artist.setClickable(true);
		artist.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
		    	// The call below needs two fresh panels that share this panel's context, progress
		    	// bar, keyboard and back stack.
		    	ChartsPanel panel = new ChartsPanel(
		    		context,
		    		progressBar,
		    		keyboard,
		    		backStack,
		    		null,
		    		null
		    	);
		    	ChartsPanel panel2 = new ChartsPanel(
		    		context,
		    		progressBar,
		    		keyboard,
		    		backStack,
		    		null,
		    		null
		    	);
		    	Chat.helper.showArtist(
		    	    context,
		    	    backStack,
					item.artist,
					-1,
					"",
					"",
					item.chatId,
					-1,
					-1,
					null,
					panel,
					panel2,
		    	    0,
		    	    0
		    	);
        	}
        });
		artistLine.addView(artist, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		
		rightSide.addView(artistLine);

		TextView dateView = Keyboard.companion.createText(
			context,
			date,
			4
		);
		rightSide.addView(dateView);
		LinearLayout bottomBox = new LinearLayout(context);
		bottomBox.setOrientation(LinearLayout.VERTICAL);
		bottomBox.setGravity(Gravity.CENTER_HORIZONTAL);
		LinearLayout likes = new LinearLayout(context);
		likes.setOrientation(LinearLayout.HORIZONTAL);
		TextView likesView;
		TextView dislikesView;
		TextView percentView;
		// A negative likes value means the song carries no rating data, so the buttons are not
		// built. The three label references stay null for bindCommentViews.
		if (item.likes >= 0) {
			prevButton = new ImageButton(context);
			prevButton.setImageResource(R.drawable.thumbup);
			prevButton.setScaleType(ScaleType.FIT_CENTER);
	    	LinearLayout.LayoutParams iconParams2 = new LinearLayout.LayoutParams(
		        Keyboard.companion.scaledSize(11),
		        Keyboard.companion.scaledSize(10)
		    );
	    	iconParams2.setMargins(0, 0, 0, 0);
			prevButton.setLayoutParams(iconParams2);
			likes.addView(prevButton);
			final TextView likesText = Keyboard.companion.createLabel(context, " "+AppUtils.formatInteger(item.likes));
			likesText.setSingleLine(true);
			likesText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Keyboard.companion.scaledSize(8));
			likes.addView(likesText);
			
			dislikeButton = new ImageButton(context);
			dislikeButton.setImageResource(R.drawable.thumbdown);
			dislikeButton.setScaleType(ScaleType.FIT_CENTER);
	    	LinearLayout.LayoutParams iconParams3 = new LinearLayout.LayoutParams(
		        Keyboard.companion.scaledSize(11),
		        Keyboard.companion.scaledSize(10)
		    );
			dislikeButton.setLayoutParams(iconParams3);
			likes.addView(dislikeButton);
			
			final TextView dislikesText = Keyboard.companion.createLabel(context, " "+AppUtils.formatInteger(item.likes_2));
			dislikesText.setSingleLine(true);
			
			dislikesText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Keyboard.companion.scaledSize(8));
			likes.addView(dislikesText);
			
			// The numerator simplifies to (2*likes + 1) * 50 and the divisor to likes + dislikes +
			// 1. The +1 keeps zero votes from dividing by zero and gives 50%. For example, 30
			// likes and 10 dislikes give 61*50/41 = 74.39, shown as 74%.
			double updatedpercentage = (double)((item.likes - item.likes_2) + (item.likes + item.likes_2) + 1) * 50.0 / (double)(item.likes + item.likes_2 + 1);
			final TextView percentage = Keyboard.companion.createLabel(context, "("+(int) updatedpercentage+"%)");
			percentage.setSingleLine(true);
			percentage.setPadding(Keyboard.companion.dpToPx(10), 0, 0, 0);
			percentage.setTextSize(TypedValue.COMPLEX_UNIT_PX, Keyboard.companion.scaledSize(8));
			//hide the percentage until at least 10 votes
			if (item.likes+item.likes_2 < 10) {
				percentage.setVisibility(View.INVISIBLE);
			}
			
			likes.addView(percentage);
			// Each button receives the three labels so the click handler can rewrite the counts
			// and the percentage in place.
			prevButton.setOnClickListener(new View.OnClickListener() {
	        	@Override
	        	public void onClick(View v) {
	        		onRatePlusClicked(
						likesText,
						dislikesText,
						percentage
					);
	        	}
	        });
			// This handler passes the same three labels to updateTitles.
			dislikeButton.setOnClickListener(new View.OnClickListener() {
	        	@Override
	        	  public void onClick(View v) {
	        		updateTitles(likesText, dislikesText, percentage);
	        	}
	        });
			// These are copied out of the branch so the force path at the end can pass them on.
			likesView = likesText;
			dislikesView = dislikesText;
			percentView = percentage;
		} else {
			likesView = null;
			dislikesView = null;
			percentView = null;
		}
		bottomBox.addView(likes);
		
		//line with the play count
		LinearLayout playsLine = new LinearLayout(context);
		playsLine.setOrientation(LinearLayout.HORIZONTAL);
		TextView plays = Keyboard.companion.createLabel(context, "\u25b6 "+AppUtils.formatNumber((double) item.comments));
		plays.setSingleLine(true);
		plays.setTextSize(TypedValue.COMPLEX_UNIT_PX, Keyboard.companion.scaledSize(8));
		playsLine.addView(plays);
		// The play count is hidden when it is negative or smaller than the like count.
		if (item.comments < 0 || item.comments < item.likes) {
			plays.setVisibility(View.GONE);
		}
		bottomBox.addView(playsLine);
		
		LinearLayout.LayoutParams premiumParams = new LinearLayout.LayoutParams(
			LayoutParams.MATCH_PARENT,
			LayoutParams.MATCH_PARENT
        );
		premiumParams.gravity = Gravity.START | Gravity.BOTTOM;
		bottomBox.setGravity(Gravity.START | Gravity.BOTTOM);
    	rightSide.addView(bottomBox, premiumParams);
	    // Zero width with weight 20 makes the text column take all the width the cover and the
	    // icon column leave free.
	    panel.addView(rightSide, new LinearLayout.LayoutParams(
	        0,
	        ViewGroup.LayoutParams.MATCH_PARENT,
	        20
	    ));
		
		//column with the heart, subscribe and share icons
		LinearLayout linkIcons = new LinearLayout(context);
		linkIcons.setOrientation(LinearLayout.VERTICAL);
		ImageView link1 = new ImageView(context);
		link1.setImageResource(R.drawable.herz);
		// The heart is drawn at full opacity only when FavoriteStore already holds this song id.
		if (!FavoriteStore.containsId(chart.songId)) {
			//dim the heart for songs that are not favourites
			link1.setAlpha(0.3f);
		}
    	LinearLayout.LayoutParams link1Params = new LinearLayout.LayoutParams(
		    Keyboard.companion.scaledSize(12),
		    Keyboard.companion.scaledSize(12)
		);
    	link1Params.gravity = Gravity.END;
		link1Params.setMargins(0, Keyboard.companion.dpToPx(5), 0, Keyboard.companion.dpToPx(5));
		// flagParams is the same object already given to titleLine.addView. These margins
		// therefore replace the zero margins set earlier, on the side that faces the title for the
		// current text direction.
		if (CountryLookup.rightToLeft) {
    		flagParams.setMargins(0, 0, Keyboard.companion.dpToPx(10), 0);
		} else {
    		flagParams.setMargins(Keyboard.companion.dpToPx(10), 0, 0, 0);
		}
		link1.setLayoutParams(link1Params);
    	link1.setScaleType(ScaleType.FIT_END);
		link1.setClickable(true);
		// The song's identity is stored in tags on the heart view so that onFavoriteClicked can
		// read it from the clicked view alone.
		link1.setTag(R.string.ChartID, chart.songId);
		link1.setTag(R.string.TagAuthor, chart.artist);
		link1.setTag(R.string.TagTitle, chart.title);
		link1.setTag(R.string.TagLanguage, chart.country);
		link1.setTag(R.string.TagChatID, chart.chatId);
		link1.setTag(R.string.TagCover, chart.hasCover ? 1 : 0);

		link1.setOnClickListener(new View.OnClickListener() {
	    	    @Override
	    	    public void onClick(View v) {
	    	    	onFavoriteClicked(context, v);
	    	    }
		});
		linkIcons.addView(link1);
		// The subscribe icon only exists for songs tied to a chat user.
		if (item.chatId > 0) {
			//show abo-here
			AppUtils.log("2 Subs: Our abos: "+subscriptionIds.toString());
			Integer found = -1;
			// Linear search of the static list. found keeps the index, or -1 if the chat id is
			// absent.
			for (int i = 0; i < subscriptionIds.size(); i++) {
				if (subscriptionIds.get(i) == item.chatId) {
					found = i;
					break;
				}
			}
			ImageView abo = new ImageView(context);

			// Not subscribed shows the subscribe icon faded to alpha 100. Subscribed shows the
			// unsubscribe icon at full alpha.
			if (found == -1) {
				abo.setImageResource(R.drawable.abo);
				abo.setImageAlpha(100);
			} else {
				abo.setImageResource(R.drawable.unabo);
				abo.setImageAlpha(255);
				AppUtils.log("Found "+item.chatId+" in abos:"+subscriptionIds.size());
			}
			abo.setOnClickListener(
				new View.OnClickListener() {
			    	    @Override
			    	    public void onClick(View v) {
			    	    	// The search is repeated at click time because the list can change
			    	    	// between building the icon and tapping it. The popup then offers
			    	    	// whichever action applies now.
			    	    	Integer found = -1;
			    	    	for (int i = 0; i < subscriptionIds.size(); i++) {
			    	    		if (subscriptionIds.get(i) == item.chatId) {
			    	    			found = i;
			    	    			break;
			    	    		}
			    	    	}
			    	    	Popup popup;
			    	    	if (found == -1) {
					    		popup = new Popup(
					    			context,
					    			backStack,
					    			"<b>Subscribe to '"+item.artist+"'</b>?<br>All of their songs will be added to your 'subscriptions' in the charts, and you will get notifications each time they upload a new song!",
					    			Keyboard.companion.resString(R.string.Yes),
				    				new Runnable() {
				    					@Override
				    					public void run() {
				    						// The icon is passed along so subscribe can update it
				    						// after the change.
				    						Chat.helper.subscribe(
				    							item.chatId,
				    							(Activity)context,
				    							backStack,
				    							item.artist,
				    							0,
				    							"",
				    							"",
				    							-1,
				    							-1,
				    							null,
				    							null,
				    							null,
				    							null,
				    							abo
				    						);
				    					}
				    				},
			    					Keyboard.companion.resString(R.string.No),
			    					new Runnable() {
			    						@Override
			    						public void run() {
			    						}
			    					}
				    			);
					    		popup.addImage(context, R.drawable.abo, 60, 60);
			    	    	} else {
			    	    		
					    		popup = new Popup(
					    			context,
					    			backStack,
					    			"<b>Unsubscribe from '"+item.artist+"'</b>?<br>All songs of them will be removed from your 'subscriptions' in the charts, and you will get no more notifications when they upload a new song.",
					    			Keyboard.companion.resString(R.string.Yes),
					    			new Runnable() {
				    					@Override
				    					public void run() {
				    						Chat.helper.unsubscribe(
				    							item.chatId,
				    							(Activity)context,
				    							backStack,
				    							item.artist,
				    							0,
				    							"",
				    							"",
				    							-1,
				    							-1,
				    							null,
				    							null,
				    							null,
				    							null,
				    							abo
				    						);
				    					}
				    				},
			    					Keyboard.companion.resString(R.string.No),
			    					new Runnable() {
			    						@Override
			    						public void run() {
			    						}
			    					}
				    			);
					    		popup.addImage(context, R.drawable.unabo, 60, 60);
			    	    	}
			    	    }
				}
			);
			// Reuses the heart's layout parameters, so the subscribe icon gets the same size,
			// gravity and margins.
			linkIcons.addView(abo, link1Params);
		}
		ImageView link3 = new ImageView(context);
    	link3.setImageResource(R.drawable.share);
    	link3.setScaleType(ScaleType.FIT_CENTER);
    	LinearLayout.LayoutParams link3Params = new LinearLayout.LayoutParams(
	        Keyboard.companion.scaledSize(12),
	        Keyboard.companion.scaledSize(12)
	    );
		link3Params.setMargins(0, Keyboard.companion.dpToPx(5), 0, Keyboard.companion.dpToPx(5));
    	link3.setLayoutParams(link3Params);
		link3.setClickable(true);
		link3.setOnClickListener(new View.OnClickListener() {
	    	    @Override
	    	    public void onClick(View v) {
	    	        // The share icon opens the song menu, anchored to the icon itself.
	    	        showSongMenu(context, item, link3);
	    	    }
		});
		linkIcons.addView(link3);
		panel.addView(linkIcons);
		panelRoot.addView(panel);

        TextView t = Keyboard.companion.createText(
		    context,
		    Keyboard.companion.resString(R.string.Comments)+":",
		    8
		);
        t.setTypeface(Keyboard.companion.boldTypeface());
        t.setSingleLine(true);
        t.setPadding(0, Keyboard.companion.dpToPx(7), 0, 0);
        panelRoot.addView(t);
        
        final LinearLayout commentPanel = new LinearLayout(context);
		commentPanel.setBackgroundColor(Color.argb(40, 100, 100, 100));
		commentPanel.setPadding(5, 5, 5, 5);
		commentPanel.setOrientation(LinearLayout.VERTICAL);
        final LinearLayout panel2 = new LinearLayout(context);
		panel2.setBackgroundColor(Color.argb(50, 180, 180, 180));
		panel2.setPadding(5, 5, 5, 5);
		panel2.setOrientation(LinearLayout.VERTICAL);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        // Comments are loaded on a background thread into the content layout, so building the
        // screen does not wait for them.
        Thread thread = new Thread(
            new Runnable() {
                @Override
                public void run() {
                    addCommentsTo( (Activity)context, content, item);
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                }
            }
        );
        thread.start ();
        panel2.addView(content);

        LinearLayout panel3 = new LinearLayout(context);
        searchField2 = new EditText(context);
        searchField2.setSingleLine(true);
        // Comment input is one line of at most 300 characters.
        searchField2.setFilters(new InputFilter[] {new InputFilter.LengthFilter(300)});
        panel3.addView(searchField2, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        
        final Button searchButton = new Button(context);
        searchButton.setText(Keyboard.companion.resString(R.string.Send));
        panel3.addView(searchButton);
        // The send button starts disabled. The watcher below enables it whenever the field holds
        // at least one character.
        searchButton.setEnabled(false);
        
        searchField2.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable arg0) {
                searchButton.setEnabled(searchField2.getText().length() > 0);
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            
        });
        
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new comment is sent with the song entry and the content layout that shows
                // the comment list.
                sendComment((Activity) context, searchField2, item, content, "");
            }
        });
        
        panel2.addView(panel3);
        
        commentPanel.addView(panel2);
        
        panelRoot.addView(commentPanel);
		
		panelRoot2.addView(panelRoot);
    	list.addView(panelRoot2);

	   	// A view can have only one parent. The shared chart list is therefore detached from
	   	// wherever it sits and appended below the song details, so it scrolls with them.
	   	if (chartLoader != null && chartLoader.container != null && chartLoader.container.getParent() != null) {
	   		((LinearLayout)chartLoader.container.getParent()).removeView(chartLoader.container);
	   		list.addView(chartLoader.container);
	   	}

        //finish stuff
        scroll.addView(list);
        container.addView(scroll);
        // Playback starts only when the active player holds a different song or is not playing.
        // Rebuilding the screen for the song already playing does not restart it.
        if (players[activePlayer].songId != chart.songId || !players[activePlayer].playing.get()) {
	        playChart(
	        	context,
	        	chart,
	        	chart.songId,
				null,
				null,
				null,
				later,
				keyboard,
		        false
	        );
        }
	    // With force set, the freshly built views are handed to bindCommentViews together with the
	    // song id. The rating labels may be null when the song has no like data.
	    if (force) {
		    bindCommentViews(chart.songId, flag, imageView, plays, title, artist, likesView, dislikesView, percentView, dateView);
	    }
    }
	/**
	 * Queue of song ids to play next, shared by all panels. The auto-advance runnable removes
	 * entries from the front while holding this list's lock.
	 */
	static final ArrayList<Integer> selectedIds = new ArrayList<Integer>();
}

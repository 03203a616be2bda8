/*
 * Shows the piano lessons grouped by level and starts the one the user picks. A static list of
 * Lesson entries is built once per process by createLessons. Index 0 of that list is a
 * placeholder, so each list position doubles as the lesson number shown on screen and as the tag
 * its start button carries. Each entry points at one of four shared LessonCategory objects, and
 * slot 0 means no level is chosen. On resume the activity restores missing data, loads settings,
 * records the highest finished lesson per level and rebuilds the rows for the selected level; the
 * level buttons and the back key move between the level choice and a single level.
 */
package org.obvibex.keyboard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import app.util.AppUtils;
import app.util.Popup;
import org.obvibex.keyboardpro.R;

/**
 * The instance field category is the level currently on screen, while the lessons list and the
 * category table are static: every instance of the activity shares them, and they outlive any
 * single activity within a process.
 */
public class Lessons extends Activity {

    boolean active = false;
    /**
     * Selected level. It must be one of the objects held in LessonCategory.categories, because
     * buildLessonWidgets matches lessons to it with ==, not by code.
     */
    LessonCategory category;
    /**
     * Set by ensureLessonsLoaded once the list has been built. Nothing shown clears it, so it
     * stays true for the rest of the process.
     */
    private static boolean loaded = false;

    /**
     * A difficulty level that is shared by reference: every Lesson and the activity point at one
     * of the objects in categories. initCategories replaces all of them, so references taken
     * before a rebuild no longer match lessons created after it.
     */
    public static class LessonCategory {
        /**
         * Score inserted into the level's welcome text through fillTemplate1 when the level is
         * opened.
         */
        int targetScore = 0;
        int lessonCount = 0;
        String code = "";
        int backgroundRes = 0;
        /**
         * List index of the last finished lesson in this level, written by refreshProgress. A
         * value above zero means at least one lesson here is done, and updateWelcomeText relies on
         * that.
         */
        int index = 0;

        /**
         * Null until initCategories runs. byCode, the Lesson constructor and the activity all
         * index into it, so it must be filled before any lesson is created.
         */
        static LessonCategory[] categories;

        /**
         * Maps a level code to its shared object: "B" gives slot 1, "I" gives slot 2, "A" gives
         * slot 3, and any other code, including "", gives slot 0. A null code throws
         * NullPointerException, because equals is called on it.
         */
        static LessonCategory byCode(String searchedCode) {
            if (searchedCode.equals("B"))
                return categories[1];
            if (searchedCode.equals("I")) {
                AppUtils.log("I found. Returning 2, so " + categories[2].code);
                return categories[2];
            }
            if (searchedCode.equals("A"))
                return categories[3];
            return categories[0];
        }

        /**
         * Fills all four slots with fresh objects, so every index starts at 0 again. Slot 0 stands
         * for no level selected and has no target, no lessons and no background. Slots 1 to 3 rise
         * in target score (60, 120, 180) and in lesson count (5, 10, 15).
         */
        static void initCategories() {
            categories = new LessonCategory[4];
            categories[0] = new LessonCategory();
            categories[0].code = "";
            categories[0].targetScore = 0;
            categories[0].lessonCount = 0;
            categories[0].backgroundRes = 0;

            categories[1] = new LessonCategory();
            categories[1].code = "B";
            categories[1].targetScore = 60;
            categories[1].lessonCount = 5;
            categories[1].backgroundRes = R.drawable.lessonbackgroundb;

            categories[2] = new LessonCategory();
            categories[2].code = "I";
            categories[2].targetScore = 120;
            categories[2].lessonCount = 10;
            categories[2].backgroundRes = R.drawable.lessonbackgroundi;

            categories[3] = new LessonCategory();
            categories[3].code = "A";
            categories[3].targetScore = 180;
            categories[3].lessonCount = 15;
            categories[3].backgroundRes = R.drawable.lessonbackgrounda;
        }
    }

	/**
	 * One lesson entry. requiredScore is checked against Achievements.Companion.currentLevel()
	 * to lock or unlock it. The lock also needs zero progress and ads disabled.
	 */
	static class Lesson {
		/**
		 * Resolved through byCode from the code passed to the constructor, so
		 * LessonCategory.initCategories must have run first.
		 */
		LessonCategory category;
		int requiredScore = 0;
		/**
		 * songId is the lesson's numeric song id and resourceId is a raw resource id; the
		 * placeholder entry uses resource 0.
		 */
		int songId, resourceId;
		/**
		 * These defaults apply to every lesson unless createLessons overrides them right after
		 * adding it.
		 */
		public int instrument = Instruments.pianoIndex;
		String title = "", description = "", prompt = "";
		boolean finished = false, accompanied = false;
		int transpose = -5, speed = 22, bpm = 0, hands = 1, beatsPerBar = 4;
		/**
		 * Completion percentage. Exactly 100 counts as finished for the row background, the label
		 * colour, the button text and the category index. Exactly 0 is part of the lock test.
		 */
		int progress = 0;
		/**
		 * Row built for this lesson by the most recent buildLessonWidgets call; each rebuild
		 * replaces it.
		 */
		View widget;
	
		/**
		 * Both language variants are passed in and only one set is kept. The text language is
		 * therefore fixed when the list is built, and a later language change only takes effect
		 * after createLessons runs again.
		 */
		Lesson(int requiredScore, String Category, int SongId, int myResourceId,
					String Title, String TitleDe, String Description, String DescriptionDe, String Prompt, String PromptDe) {
			category = LessonCategory.byCode(Category);
			songId = SongId;
			this.requiredScore = requiredScore;
			resourceId = myResourceId;
			// German text is chosen only when the language string resource equals "de" exactly;
			// any other value falls back to English.
			if (Keyboard.Companion.getStringResource(R.string.language).equals("de")) {
                this.title = TitleDe;
                this.description = DescriptionDe;
                this.prompt = PromptDe;
            } else {
                this.title = Title;
                this.description = Description;
                this.prompt = Prompt;
            }
		}
	}
	
	/**
	 * Shared list of all lessons of every level in display order. Index 0 holds a placeholder, so
	 * real lessons start at 1.
	 */
	public static ArrayList<Lesson> lessons = new ArrayList<>();
    
	/**
	 * Linear scan that returns the index of the first entry whose songId matches, skipping null
	 * slots. Example: with the list built by createLessons, 700 gives 9, the F-major scale lesson.
	 */
	public static int indexOfLessonBySongId(int soughtId, ArrayList<Lesson> list) {
		
		for (int i = 0; i < list.size(); i++)
			if (list.get(i) != null)
				if (list.get(i).songId == soughtId)
					return i;
		// 0 means nothing matched. It is also the placeholder's own index, so searching for its
		// songId 100 returns 0 as well.
		return 0;
	}

	/**
	 * Rebuilds the shared list from scratch. Categories are recreated first, so each new Lesson
	 * resolves its category to the new objects; entries are then appended in display order. Each
	 * entry's list position is its shown lesson number and its button tag, so inserting or
	 * reordering entries renumbers every later lesson. Per-lesson tweaks use lessons.get(size - 1)
	 * and must directly follow their add call.
	 */
	public static void createLessons() {
	    LessonCategory.initCategories();
        // Clearing first means a repeated call replaces the entries instead of appending a second
        // copy.
        lessons.clear();
		// blank start-space (Index zero is not used)
		lessons.add(new Lesson(1, "B", 100, 0, "x","x","x","x","x","x"));
		// Beginner lessons take indices 1 to 16 and intermediate ones continue at 17, so numbering
		// runs on across levels instead of restarting for each level.
		lessons.add(new Lesson(1, "B", 200, R.raw.lessonscale, 
				"Play the scale",
				"Spiel die Tonleiter",
				"The c major scale are all the tones of the major harmony. It goes like this: C-D-E-F-G-A-B-C.", 
                "Die C-Dur-Tonleiter besteht aus allen Tönen des C-Durs. Sie geht wie folgt: C-D-E-F-G-A-B-C. ",
				"Now play the scale yourself!",
                "Nun spiel die Tonleiter selbst!"
		));
		lessons.add(new Lesson(1, "B", 300, R.raw.lessonharmony, 
				"The harmony", 
				"Eine Harmonie",
				"In music, everything is about harmonies. The most known is C-major. It only consists of C,E and G and sounds happy.",
                "In der Musik dreht sich alles um Harmonien. Die bekanteste ist der C-Dur. Er besteht nur aus den Noten C,E und G und klingt fröhlich.",
				"Try yourself!",
                "Nun du!"
		));

        lessons.add(new Lesson(1, "B", 400, R.raw.lessoncat,
				"The Cat Ran in The Snow",
				"Die Katze lief im Schnee",
				"You are ready to play your first song! Do you realize that it starts with the C-major-harmony?",
                "Du bist jetzt bereit, deinen ersten Song zu spielen! Kannst du erkennen, dass das Lied mit der C-Dur-Harmonie beginnt?",
                "Try yourself!",
                "Nun du!"
		));
        // Adjusts the entry just added; placed after a different add, it would change that lesson
        // instead.
        lessons.get(lessons.size() - 1).bpm = 20;

        lessons.add(new Lesson(2, "B", 500, R.raw.lessonsad,
				"Sad times",
				"Traurige Zeiten",
				"You want to play sad songs? Then you need major chords. The most prominent is A-major, and it consists of A, C and E. As for all minors and majors, the note of its name is usually played first.",
                "Wenn du traurige Lieder spielen willst, brauchst du Moll-Akkorde. Der bekannteste ist der A-Moll, und besteht aus den Tönen A, C und E. Wie bei allen Moll- und Durakkorden wird die Note seines Namens meist als erstes gespielt.",
				"Try yourself!",
                "Nun du!"
		));
        // Replaces the default piano for this lesson only.
        lessons.get(lessons.size() - 1).instrument = Instruments.ePianoIndex;
        lessons.add(new Lesson(2, "B", 1326,R.raw.lessongloomy,
                "Gloomy",
                "Schaurig",
                "Another melody in A major. You can see how often the A is played. The major tone usually sounds sad.",
                "Eine weitere Melodie in A-Moll. Moll-Tonarten hören sich in der Regel traurig an.",
                "Try yourself!",
                "Nun du!"
        ));
        lessons.get(lessons.size() - 1).transpose = 3;

        lessons.add(new Lesson(3, "B", 1330,R.raw.lessonohdufroehliche,
                "Oh how joyful",
                "Oh Du Fröhliche",
                "The beginning of a famous Christmas song! It is not so hard to play, when you realize that every key pressed is right next to its predecessor!",
                "Der Anfang eines bekannten Weihnachtsliedes! Es ist nicht so schwer zu spielen, wenn man beachtet, dass alle Tasten ohne Sprünge gespielt werden!",
                "O you joyful, o you blessed!",
                "Oh du fröhliche, oh du selige!"
        ));
        lessons.get(lessons.size() - 1).transpose = -5;

        lessons.add(new Lesson(3, "B", 1301, R.raw.lessontwinkleshort,
                "Twinkle Twinkle ",
                "Twinkle Twinkle",
                "You are now able to play the beginning of a popular English lullaby!",
                "Du kannst nun den Anfang eines populären englischen Schlafliedes spielen!",
                "Twinkle, twinkle, little star, how I wonder what you are!",
                "Twinkle, twinkle, little star, how I wonder what you are!"
        ));

        lessons.add(new Lesson(4, "B", 1308, R.raw.lessonslide,
				"The Key Slide",
				"über die Tasten gleiten",
				"Some songs require you to slide over several keys. Press down your finger on the first note of the slide, move it, and only release your finger at the end of the slide!",
                "In einigen Songs musst du über mehrere Tasten gleiten. Drücke die erste Note, bewege deinen Finger ohne abzusetzen zur letzten Note, und lass erst dann los.",
				"Tip: Don't forget the correct start and end key of every slide!",
                "Achte darauf, die Anfangs- und Endnote der Slides richtig zu treffen!"
		));
        lessons.add(new Lesson(4, "B", 700, R.raw.lessonf, 
				"The Black Key", 
				"Die Schwarze Taste",
				"The black keys come into action when we leave the realms of C-Major and enter the realm of e.g. F-Major. Let's play the F-Major-Scale!",
                "Die schwarzen Tasten kommen ins Spiel, wenn wir die Tonart C-Dur verlassen und z.B. auf F-Dur wechseln. Wir spielen nun die F-Dur-Tonleiter!",
				"This will be easy!",
                "Wenn's weiter nichts ist...!"
		));
        lessons.get(lessons.size() - 1).transpose = -12;

        lessons.add(new Lesson(5, "B", 702, R.raw.lessonbrotherjacob,
				"Brother Jacob 1", 
				"Bruder Jakob 1",
				"You are now ready to play an old classic, brother jacob. In this lesson, we will only practice the first half of it. Remember: Everything is played two times!",
                "Du bist nun in der Lage, Bruder Jakob zu lernen. Achte darauf: alles wird zwei mal exakt gleich gespielt!",
                "Are you sleeping, are you sleeping, brother John, brother John?",
                "Bruder Jakob, Bruder Jakob, schläfst du noch? Schläfst du noch?"
		));
        lessons.get(lessons.size() - 1).transpose = -5;
        
        lessons.add(new Lesson(6, "B", 1327, R.raw.lessonwestminster,
                "Westminster",
                "Westminster",
                "This tune is played every half hour on the famous Palace of Westminster!",
                "Diese Melodie wird zu jeder halben Stunde im berühmten Westminsterpalast gespielt!",
                "Westminster Chime",
                "Westminster Melodie "
        ));
        lessons.get(lessons.size() - 1).transpose = 0;
        lessons.get(lessons.size() - 1).instrument = Instruments.guitarIndex;

        lessons.add(new Lesson(7, "B", 1328, R.raw.lessonoldmacdonald,
                "Old McDonald",
                "Old McDonald",
                "This tune starts and ends on C. As a rule of thumb: Many tunes that are written in C-Major do so!",
                "Diese Melodie beginnt und endet auf C. Dies tun übrigens viele Lieder, die, wie dieses, im C-Dur geschrieben sind!",
                "Old McDonald had a farm, I-A-I-A-O!",
                "Old McDonald had a farm, I-A-I-A-O!"
        ));
        lessons.get(lessons.size() - 1).transpose = 0;

        lessons.add(new Lesson(8, "B", 1329, R.raw.lessonjingle,
                "Jingle Bells",
                "Jingle Bells",
                "The first tune is played many times; try to feel the rhythm, so you don't have to count!",
                "Die erste Note dieser Melodie wird viele Male gespielt. Versuche, den Rhytmus zu spüren, dann brauchst du nicht zählen!",
                "Jingle bells, jingle bells, jingle all the way!",
                "Jingle bells, jingle bells, jingle all the way!"
        ));
        lessons.get(lessons.size() - 1).transpose = -5;

        lessons.add(new Lesson(9, "B", 1331, R.raw.lessonoggy,
                "Oggy and the...",
                "Oggy and the...",
                "A melody of a French television series!",
                "Die Melodie einer französischen Fernsehserie...",
                "Let's go!",
                "Los geht's!"
        ));
        lessons.get(lessons.size() - 1).transpose = 0;

        lessons.add(new Lesson(10, "B", 1332, R.raw.lessonzweihaende,
                "Two hands",
                "Zwei Hände",
                "Here I really advice you to use both hands! The left hand always plays the C, the right hand plays the rest!",
                "Hier empfehle ich ausdrücklich, beide Hände zu verwenden! Die linke Hand spielt immer das C, die andere Hand den Rest.",
                "Use both hands!",
                "Nutze beide Hände!"
        ));
        lessons.get(lessons.size() - 1).transpose = 1;

        lessons.add(new Lesson(11, "B", 703, R.raw.lessonbrotherjacobfull,
                "Brother Jacob 2",
                "Bruder Jakob 2",
                "Ok, this time we play the whole song. Remember: Everything is played two times!",
                "So, nun kommt aber der ganze Song dran! Es bleibt dabei: alles wird zweimal gespielt!",
                "Are you sleeping, are you sleeping, brother John, brother John? Morning Bells are ringing, morning Bells are ringing, ding ding dong, ding ding dong.",
                "Bruder Jakob, Bruder Jakob, schläfst du noch? Schläfst du noch? Hörst du nicht die Glocken? Hörst du nicht die Glocken? Ding dang dong, ding dang dong."
        ));
        lessons.get(lessons.size() - 1).transpose = -5;

		// First intermediate entry, at index 17. Its requiredScore of 1 starts the unlock scale
		// over for this level.
		lessons.add(new Lesson(1, "I", 230, R.raw.lessonfreudeschoener, 
				"Ode to Joy", 
				"Ode an die Freude",
				"You will now play a part of the famous song 'Ode to Joy'. It goes up and down the scale as we learned in the first lesson - no jumps involved.",
                "Du wirst nun einen Teil des berühmten Liedes 'Ode an die Freude' spielen. Es geht, wie in Lektion 1, immer auf der Tonleiter hoch und runter.",
				"Ode to Joy (Friedrich Schiller, 1785)",
                "Ode an die Freude (Friedrich Schiller, 1785)"
		));
        lessons.get(lessons.size() - 1).bpm = 50;

        lessons.add(new Lesson(1, "I", 1309, R.raw.lessonbeatlesallmyloving,
                "Beatles: All My Lovings",
                "Beatles: All My Lovings",
                "The first part of the famous Beatles Song 'All My Lovings'. There is one jump in the song, the rest goes up and down the scale.",
                "Der erste Teil des berühmtem Beatles Song 'All My Lovings'. Es gibt einen Sprung im Song, der Rest geht immer auf der Tonleiter hoch und runter.",
                " 'Close your eyes and I'll kiss you, Tomorrow I'll miss you, Remember I'll always be true...'",
                "'Close your eyes and I'll kiss you, Tomorrow I'll miss you, Remember I'll always be true...'"
        ));

        lessons.add(new Lesson(1, "I", 1302,R.raw.lessontwinklelong,
                "Twinkle Twinkle 2",
                "Twinkle Twinkle 2",
                "You can now play the whole song of Twinkle Twinkle!",
                "Du kannst nun Twinkle Twinkle komplett spielen!",
                "Twinkle, twinkle, little star, how I wonder what you are. Up above the world so high, Like a diamond in the sky! Twinkle, twinkle, little star, how I wonder what you are!",
                "Twinkle, twinkle, little star, how I wonder what you are. Up above the world so high, Like a diamond in the sky! Twinkle, twinkle, little star, how I wonder what you are!"
        ));
        lessons.get(lessons.size() - 1).hands = 1;

        lessons.add(new Lesson(2, "I", 600,R.raw.pirates,
				"Pirates of The Caribbean",
				"Fluch der Karibik",
				"Last lesson we talked about sad songs; look at Pirates of the Caribbean: most of it is written in A-major: there are numerous A,C and E in it!",
                "Ein Beispiel für ein Song in A-Moll: die Melodie von Fluch der Karibik besteht aus jeder Menge As, Cs und Es!",
				"My turn!",
                "Jetzt ich!"
		));
        lessons.get(lessons.size() - 1).transpose = 2;

        lessons.add(new Lesson(2, "I", 201,R.raw.lessonentchen,
                "All my little ducklings",
                "Alle meine Entchen",
                "A children's song based on the c major scale. You gonna make it!",
                "Ein Kinderlied, das auf der C-Dur-Tonleiter beruht. Schaffen wir!",
                "All my ducklings, swimming on the lake, swimming on the lake, heads in the water, little tails up in the air!",
                "Alle meine Entchen schwimmen auf dem See, schwimmen auf dem See, Köpfchen in das Wasser, Schwänzchen in die Höh!"
        ));
        lessons.get(lessons.size() - 1).bpm = 20;

        lessons.add(new Lesson(2, "I", 701, R.raw.lessonentchen2,
                "Little ducklings in F",
                "Alle meine Entchen in F",
                "Every song can be transposed to fit the singers voice. All my little Ducklings usually starts on C in C-major, now it starts on F in F-major. The song now sounds deeper.",
                "Jeder Song kann transponiert werden, um an die Gesangstimme angepasst zu werden. Alle Meine Entchen startet im C-Dur auf C, nun im tiefer klingenden F-Dur startet es auf F.",
                "All my ducklings, swimming on the lake, swimming on the lake, heads in the water, little tails up in the air!",
                "Alle meine Entchen schwimmen auf dem See, schwimmen auf dem See, Köpfchen in das Wasser, Schwänzchen in die Höh!"
        ));
        lessons.get(lessons.size() - 1).bpm = 20;
        lessons.get(lessons.size() - 1).transpose = 5;

        lessons.add(new Lesson(3, "I", 250,R.raw.lessonmerrily,
                "Merrily We Roll Along",
                "Merrily We Roll Along",
                "Careful: in this song there are some jumps and bumps.",
                "Achtung: in diesem Song gibt es einige kleine Sprünge.!",
                "Try yourself!",
                "Nun du!"
        ));

		lessons.add(new Lesson(3, "I", 800, R.raw.lessonchinese, 
				"Chinese plays", 
				"Chinesisch",
				"Funfact: if you only play on the black keys, it sounds chinese!",
                "Fun Fact: Wenn du nur auf den schwarzen Tasten spielst, klingt es chinesisch!",
				"Try yourself!",
                "Ausprobieren!"
		));
        lessons.get(lessons.size() - 1).transpose = -12;
        lessons.get(lessons.size() - 1).bpm = 50;

        lessons.add(new Lesson(4, "I", 1320, R.raw.lessonunknowncomposition,
				"Morning Mood", 
				"Morgenstimmung",
				"Written in 1875 from the Norwegian composer Edvard Grieg, this song is still famous around the world (thanks to user Mia K. for finding out)!",
                "1875 komponierte der Norweger Edvard Grieg dieses Stück für das Theater, welches noch heute weltweit bekannt ist! (vielen Dank an Nutzerin Mia K. für die Recherche!)",
				"Lets try!",
                "Los geht's!"
		));
        lessons.get(lessons.size() - 1).transpose = -9;

        lessons.add(new Lesson(4, "I", 1322,R.raw.lessongutermond,
                "Good Moon",
                "Guter Mond",
                "A German lullaby from 19th century, that is actually about love!",
                "Ein deutsches Schlaflied aus dem 19. Jahrhundert, in dem es eigentlich um unerfüllbare Liebe geht!",
                "Lets try!",
                "Los geht's!"
        ));
        lessons.get(lessons.size() - 1).transpose = -21;

        lessons.add(new Lesson(5, "I", 900,R.raw.lessonskiptomylou,
                "Skip To My Lou",
                "Skip To My Lou",
                "This is your first difficult song: try to play 'Skip To My Lou' in F-Major!",
                "Dies ist dein erster schwieriger Song: versuche, 'Skip To My Lou' im F-Dur zu spielen!",
                "Let's try!",
                "Los gehts!"
        ));
        lessons.get(lessons.size() - 1).transpose = -12;
        lessons.get(lessons.size() - 1).bpm = 20;


        lessons.add(new Lesson(6, "I", 1312,R.raw.lessonmozart40,
                "Mozart's symphony 40",
                "Mozarts Symphonie Nr. 40",
                "The second last symphony of Wolfgang Amadeus Mozart. You can play it's melody!",
                "Die vorletzte Symphonie von Wolfgang Amadeus Mozart - du kannst seine Melodie spielen!",
                "Lets try!",
                "Los geht's!"
        ));
        lessons.get(lessons.size() - 1).transpose = 3;
        lessons.get(lessons.size() - 1).speed = 20;
        lessons.get(lessons.size() - 1).bpm = -30;

        lessons.add(new Lesson(7, "I", 1314,R.raw.lessonmozartnachtmusik,
                "Mozart's Little Night Music",
                "Mozarts Kleine Nachtmusik",
                "The Serenade Nr. 13 is one of the most popular compositions of Mozart, and was finished in 1787!",
                "Die kleine Nachtmusik ist eine von Mozarts bekanntesten Werken und wurde schon im Jahre 1787 fertiggestellt.",
                "Lets try!",
                "Los geht's!"
        ));
        lessons.get(lessons.size() - 1).transpose = 0;

        lessons.add(new Lesson(8, "I", 1317,R.raw.lessonminuetteg,
                "Bach's Minuet in G",
                "Bachs Menuett in G",
                "Learn the melody of this minuet by Johann Sebastian Bach. Later we will play it with accompaniment!",
                "Lern die Melodie dieses Menuetts von Johann Sebastian Bach - später werden wir das Stück mit Begleitung spielen!",
                "Lets try!",
                "Los geht's!"
        ));
        lessons.get(lessons.size() - 1).transpose = -12;

        lessons.add(new Lesson(9, "I", 950,R.raw.lessoniamsailing,
                "I am sailing",
                "I am sailing",
                "I am sailing from Rod Stewart... in F-Major! A very relaxing tune, but pay attention for the B flat (the black key)!",
                "'I am sailing' von Rod Stewart... in F-Dur. Ein entspannter Song, aber pass auf das B auf (die schwarze Taste neben A)",
                "Let's try!",
                "Los geht's!"
        ));
        lessons.get(lessons.size() - 1).transpose = -9;

        lessons.add(new Lesson(10, "I", 970,R.raw.lessonrussian,
                "Russian song",
                "Russisches Lied",
                "A well known Russian song in A minor... I just forgot its name!",
                "Ein bekannter russischer Song in Amoll... ich habe leider seinen Namen vergessen!",
                " Unknown russian song...",
                "Unbekanntes russisches Lied..."
        ));
        lessons.get(lessons.size() - 1).transpose = 0;

        lessons.add(new Lesson(12, "I", 1000,R.raw.lessongutenabend,
                "Guten Abend, Gute Nacht",
                "Guten Abend, Gute Nacht",
                "A German lullaby in F-Major by Johannes Brahms. Good luck!",
                "Ein Gutenachtlied in F-Dur, komponiert von Johannes Brahms. Viel Erfolg!",
                "And lets go!",
                "Und leg los!"
        ));
        lessons.get(lessons.size() - 1).transpose = -12;

        lessons.add(new Lesson(14, "I", 1335,R.raw.lessontumhiho,
                "Tum Hi Ho (Indian)",
                "Tum Hi Ho (Indisch)",
                "'Tum Hi Ho' (English: 'You are the one') is a famous song from the Indian movie Aashiqui 2, sung by Arijit Singh and composed by Mithoon.",
                "Tum Hi Ho (übersetzt: 'Du bist der eine') ist ein berühmter Song aus dem indischen Film 'Aashiqui 2', gesungen von Arijit Singh und komponiert von Mithoon.",
                "Lets try!",
                "Los geht's!"
        ));
        lessons.get(lessons.size() - 1).transpose = -29;

        lessons.add(new Lesson(16, "I", 1100, R.raw.lessonelise, 
				"For Elise", 
				"Für Elise",
				"Dare if you can: play 'For Elise' from Beethoven, and you have mastered a true classic! It won't be easy!",
                "Trau dich: Spiele 'Für Elise' von Beethoven, und du hast einen echten Klassiker gemeistert!",
				"Argh!",
                "Uff!"
		));
        lessons.get(lessons.size() - 1).transpose = -12;

        lessons.add(new Lesson(18, "I", 1324,R.raw.lessonfuereliselong,
                "For Elise (long)",
                "Für Elise (lang)",
                "We already played a shorter piece of the song. Longer it sounds much better!",
                "Du hast Für Elise schon in einer früheren Lektion gespielt. Länger klingt es noch besser!",
                "Lets try!",
                "Los geht's!"
        ));
        lessons.get(lessons.size() - 1).transpose = -12;
        lessons.get(lessons.size() - 1).bpm = -90;

        lessons.add(new Lesson(20, "I", 1336,R.raw.lessonterimeri,
                "Teri Meri - Bodyguard (Indian)",
                "Teri Meri - Bodyguard (Indisch)",
                "'Teri Meri' (English: 'Yours and Mine') is a sad romantic Hindi song from the film Bodyguard. It was among the top 10 songs of 2011 in India.",
                "'Teri Meri' (Übersetzt: 'Dein und Mein') ist ein trauriger, romatischer Hindi-Song aus dem Film Bodyguard. Er war 2011 in den Top 10 in Indien.",
                "Lets try!",
                "Los geht's!"
        ));
        lessons.get(lessons.size() - 1).transpose = -21;


        lessons.add(new Lesson(22, "I", 1200, R.raw.lessoncrazyfrog, 
				"Crazy Frog", 
				"Crazy Frog",
				"From the past to the present: pep up your life with 'Crazy Frog'! ",
                "Vo der Vergangenheit in die Moderne: Jeder kennt den 'Crazy Frog'!",
				"In 2005, Crazy Frog made it to the top of the UK charts...",
                "2005 Platz 1 der britischen Charts..."
		));
        lessons.get(lessons.size() - 1).instrument = Instruments.synthIndex;
        lessons.get(lessons.size() - 1).transpose = -12;


        lessons.add(new Lesson(30, "I", 1250, R.raw.lessonsupermario, 
				"Super Mario",
				"Super Mario ",
				"The beginning of the original theme of Super Mario - harder than it sounds... ",
                "Der Anfang des Originalthemes von Super Mario - klingt einfach, ist schwer.",
				"Released by Nintendo in 1985",
                "schon in 1985 von Nintendo veröffentlicht!"
		));
        lessons.get(lessons.size() - 1).transpose = -14;
        lessons.get(lessons.size() - 1).speed = 24;
        lessons.get(lessons.size() - 1).bpm = 20;


		// ADVANCED
        lessons.add(new Lesson(1, "A", 1303, R.raw.lessontwinklemultitouch,
                "Twinkle Twinkle 3",
                "Twinkle Twinkle 3",
                "We play Twinkle Twinkle with accompany!",
                "Wir spielen Twinkle Twinkle mit Begleitung!",
                "Twinkle, twinkle, little star, how I wonder what you are.",
                "Twinkle, twinkle, little star, how I wonder what you are."
        ));
        // First advanced entry, at index 40, after the 23 intermediate lessons at 17 to 39.
        lessons.get(lessons.size() - 1).transpose = 0;

        lessons.add(new Lesson(1, "A", 1307,R.raw.lessonbuntsinddiewaelder,
                "An autumn song",
                "Bunt sind schon die Wälder",
                "In this well known German autumn song, the accompaniment consists of only one tone that is played in parallel to the melody!",
                "Bunt sind schon die Wälder! Manchmal besteht die Begleitung nur aus einem einzigen Ton, der parallel zur Melodie gespielt wird!",
                "Bunt sind schon die Wälder, gelb die Stoppelfelder, und der Herbst beginnt!",
                "Bunt sind schon die Wälder, gelb die Stoppelfelder, und der Herbst beginnt!"
        ));
        lessons.get(lessons.size() - 1).transpose = -9;
        lessons.get(lessons.size() - 1).instrument = Instruments.guitarIndex;

        lessons.add(new Lesson(1, "A", 1306,R.raw.lessondreiklang1,
                "Major Triads 1 ",
                "Dreiklänge 1",
                "The following song only consists of the major triads of the C,G and F-major chord. Do you realize that they all look the same? Be careful: don't lift your fingers too early!",
                "Folgender Song besteht nur aus den Dreiklängen der Akkorder C-dur, G-dur und F-dur. Siehst du, dass sie ziemlich ähnlich aussehen? Vorsicht: Finger nicht zu früh heben!",
                "C-F-G-C",
                "C-F-G-C"
        ));
        lessons.get(lessons.size() - 1).instrument = Instruments.guitarIndex;
        lessons.get(lessons.size() - 1).transpose = -12;
        // Marks the lesson as accompanied. In this list the flag is set only here and on the
        // second triad lesson.
        lessons.get(lessons.size() - 1).accompanied = true;

        lessons.add(new Lesson(2, "A", 1323,R.raw.lessongutermondacc,
                "Guter Mond with Acc",
                "Guter Mond begleitet",
                "The German lullaby with some basic accompaniment on C,G and F. Don't release the keys too early!",
                "Das deutsche Abendlied mit einer einfachen Begleitung aus C,G und F. Pass auf, die Tasten nicht zu früh los zu lassen!",
                "Lets try!",
                "Los geht's!"
        ));
        lessons.get(lessons.size() - 1).transpose = -12;
        lessons.get(lessons.size() - 1).speed = 26;

        lessons.add(new Lesson(2, "A", 1333,R.raw.lessonhappybirthday,
                "Happy Birthday to you!",
                "Happy Birthday to you!",
                "Play the famous happy birthday song with some accompaniment!",
                "Spiel den berühmten Geburtstagssong mit ein bisschen Begleitung!",
                "Lets try!",
                "Los geht's!"
        ));
        lessons.get(lessons.size() - 1).transpose = 7;
        lessons.get(lessons.size() - 1).speed = 28;


        lessons.add(new Lesson(3, "A", 1304,R.raw.lessonkommteinvogel,
                "Kommt ein Vogel",
                "Kommt ein Vogel",
                "A famous folk song from Austria! Your left hand needs to play C,G and F again. Don't release the key too early!",
                "Ein bekanntes Volkslied aus Österreich! Deine linke Hand muss wieder mit C,G und F begleiten - die Töne nicht zu früh loslassen!",
                "Kommt ein Vogel geflogen, setzt sich nieder auf mein' Fuß, hat ein' Zettel im Schnabel, von der Mutter ein' Gruß",
                "Kommt ein Vogel geflogen, setzt sich nieder auf mein' Fuß, hat ein' Zettel im Schnabel, von der Mutter ein' Gruß"
        ));
        lessons.get(lessons.size() - 1).instrument = Instruments.guitarIndex;
        lessons.get(lessons.size() - 1).transpose = -12;

        lessons.add(new Lesson(3, "A", 1318,R.raw.lessonvivaldispring,
                "Vivaldi - Four Seasons",
                "Vivaldi - Vier Jahreszeiten",
                "We are playing the 'Spring' out of four seasons from Vivaldi.",
                "Wir spielen den Frühling aus den 4 Jahreszeiten von Vivaldi.",
                "Lets try!",
                "Los geht's!"
        ));
        lessons.get(lessons.size() - 1).transpose = 0;
        lessons.get(lessons.size() - 1).hands = 1;
        lessons.get(lessons.size() - 1).beatsPerBar = 90;
        lessons.get(lessons.size() - 1).bpm = 10;


        lessons.add(new Lesson(4, "A", 1311,R.raw.lessongutenabendfull,
                "Guten Abend, Gute Nacht",
                "Guten Abend, Gute Nacht",
                "The German lullaby in F-Major by Johannes Brahms now with accompaniment. Good luck!",
                "Das Gutenachtlied von Johannes Brahms mit Begleitung. Viel Erfolg!",
                "And lets go!",
                "Und leg los!"
        ));
        lessons.get(lessons.size() - 1).transpose = -17;
        lessons.get(lessons.size() - 1).speed = 20;
        lessons.get(lessons.size() - 1).instrument = Instruments.ePianoIndex;

        lessons.add(new Lesson(5, "A", 1319,R.raw.lessonflohwalzer,
                "Flea Waltz",
                "Flohwalzer",
                "The famous Flea Waltz, also called 'Chopsticks', is despite it's name not a waltz!",
                "Der beliebte Flohwalzer ist trotz seines Namens kein Walzer, sondern ein Polka im 4/4-Takt!",
                "Lets try!",
                "Los geht's!"
        ));
        lessons.get(lessons.size() - 1).transpose = 0;


        lessons.add(new Lesson(6, "A", 1334,R.raw.lessonlagjagale,
                "Lag Ja Gale (Indian)",
                "Lag Ja Gale (Indisch)",
                "One of the most famous Indian songs from Raja Mehdi Ali Khan. It was played in the movie 'Woh Kaun Thi'.",
                "Einer der populärsten indischen Songs, geschrieben von Raja Mehdi Ali Khan, erschienen im Film 'Woh Kaun Thi'.",
                "Lets try!",
                "Los geht's!"
        ));
        lessons.get(lessons.size() - 1).transpose = -5;
        lessons.get(lessons.size() - 1).speed = 24;


        lessons.add(new Lesson(7, "A", 1310,R.raw.lessonbeatlesallmylovingfull,
                "Beatles - All My Lovings 2",
                "Beatles - All My Lovings 2",
                "You already played 'All my Lovings' in Intermediate Lessons. Now try it with accompaniment!",
                "Du hast bereits 'All my Lovings' in den Fortgeschrittenen Lektionen gespielt. Nun probier es mit Begleitung!",
                " 'Close your eyes and I'll kiss you, Tomorrow I'll miss you, Remember I'll always be true! And then while I'm away I'll write home every day And I'll send all my loving to you'",
                "'Close your eyes and I'll kiss you, Tomorrow I'll miss you, Remember I'll always be true! And then while I'm away I'll write home every day And I'll send all my loving to you'"
        ));
        lessons.get(lessons.size() - 1).transpose = 0;
        lessons.get(lessons.size() - 1).speed = 26;



        lessons.add(new Lesson(9, "A", 1305,R.raw.lessondreiklang,
                "Major Triads 2 ",
                "Dreiklänge 2",
                "The following song only consists of the major triads of the C,G and F-major chord, but it sounds quite awesome!",
                "Folgender Song besteht nur aus den Dreiklängen der Akkorder C-dur, G-dur und F-dur, aber er klingt ziemlich interessant!",
                "C-G-F-C-F-G-C",
                "C-G-F-C-F-G-C"
        ));
        lessons.get(lessons.size() - 1).instrument = Instruments.guitarIndex;
        lessons.get(lessons.size() - 1).transpose = -12;
        lessons.get(lessons.size() - 1).speed = 20;
        lessons.get(lessons.size() - 1).accompanied = true;


        lessons.add(new Lesson(11, "A", 1300, R.raw.lessonpinkpanther, 
				"Pink Panther", 
				"Pink Panther",
				"An epic hard song. Almost impossible to beat, but you can do it with training.",
                "Dies hat epische Schwierigkeit. Fast unmöglich zu besiegen, aber du kannst ihn mit Übung schlagen!",
				"",
                ""));
        lessons.get(lessons.size() - 1).transpose = -24;

        lessons.add(new Lesson(13, "A", 1321,R.raw.lessonbrotherjacobcanon,
                "Brother Jacob Canon",
                "Bruder Jakob Kanon",
                "You know when many people sing Brother jacob as a canon? Try to play it!",
                "Kennst du es, wenn mehrere Menschen Bruder Jakob im Canon singen? Versuch, es zu spielen!",
                "Lets try!",
                "Los geht's!"
        ));
        lessons.get(lessons.size() - 1).transpose = -12;

        lessons.add(new Lesson(15, "A", 1313,R.raw.lessonmozart40hard,
                "Mozart's symphony 40",
                "Mozarts Symphonie Nr. 40",
                "The second last symphony of Wolfgang Amadeus Mozart sounds even more dramatic with accompaniment!",
                "Die vorletzte Symphonie von Wolfgang Amadeus Mozart klingt mit Begleitung noch dramatischer!",
                "Lets try!",
                "Los geht's!"
        ));
        lessons.get(lessons.size() - 1).transpose = 10;
        lessons.get(lessons.size() - 1).speed = 26;

        lessons.add(new Lesson(18, "A", 1325,R.raw.lessonminuettegacc,
                "Bach's Menuett in G Acc",
                "Bach's Menuett in G Begl.",
                "The menuett by Johann Sebastian Bach, played by the original sheet music!",
                "Das Menuett von Johann Sebastian Bach, gepielt nach dem originalen Noten!",
                "Lets try!",
                "Los geht's!"
        ));
        lessons.get(lessons.size() - 1).transpose = -7;
        lessons.get(lessons.size() - 1).speed = 26;

	}

	/**
	 * The first call initializes the instruments and then builds the lessons. The flag is set only
	 * after both succeed, so if either throws, the next call tries again. Later calls do nothing,
	 * even if the list has since been emptied.
	 */
	public static void ensureLessonsLoaded(Context context) {
        if (!loaded) {
            Instruments.initialize(context); // Ensure instruments are loaded
            createLessons();
            loaded = true;
        }
    }

    /**
     * Changes the welcome text only while no level is selected. It shows the first-lesson hint
     * when every category index is 0 and the general welcome otherwise. The scan starts at 1
     * because no lesson belongs to slot 0.
     */
    private void updateWelcomeText() {
        int noFinishedLesson = 1;
        for (int i = 1; i < LessonCategory.categories.length; i++)
            if (LessonCategory.categories[i].index > 0)
                noFinishedLesson = 0;
        // LessonCategory does not override equals, so this compares references against slot 0.
        if (category.equals(LessonCategory.categories[0])) {
            if (noFinishedLesson == 1)
                ((TextView) findViewById(R.id.LessonsWelcome)).setText(Keyboard.Companion.getStringResource(R.string.LearningLesson1));
            else
                ((TextView) findViewById(R.id.LessonsWelcome)).setText(Keyboard.Companion.getStringResource(R.string.LearningWelcome));
        }
    }

    /**
     * Walks the lessons in ascending order and writes each finished lesson's index into its
     * category, so each category ends with its last finished index. Example: if beginner lessons 2
     * and 5 are at 100, the beginner index becomes 5. An unfinished lesson never writes, so a
     * category with no finished lesson keeps its previous value.
     */
    private void refreshProgress() {
        for (int i = 1; i < lessons.size(); i++) {
            if (lessons.get(i).progress == 100) {
                lessons.get(i).category.index = i;
            }
        }
        // Runs after the indices are written, because the welcome choice depends on them.
        updateWelcomeText();
    }
    
    /**
     * Empties the list and adds one row for each lesson whose category is the selected object.
     * With slot 0 selected no lesson matches, so the list stays empty on the level-choice screen.
     * Each row holds the title, a progress or lock label and, for a positive songId, a start
     * button.
     */
    private void buildLessonWidgets() {
        Keyboard.Companion.sendEvent("Debug", "Creating Lesson Widgets");
        ((LinearLayout)findViewById(R.id.LessonsList)).removeAllViews();

        // Pixels per density-independent pixel. Example: at a factor of 2, the 10 dp vertical
        // padding below becomes 20 px.
        float scale = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());

        for (int i = 1; i < lessons.size(); i++) { // 0 is just a dummy
            // Compared by reference, which is why category has to come from the same categories
            // array the lessons were built with.
            if (lessons.get(i).category == category) {
                LinearLayout layout = new LinearLayout(this);
                lessons.get(i).widget = layout;
                layout.setGravity(Gravity.CENTER_VERTICAL);
                layout.setOrientation(LinearLayout.HORIZONTAL);
                // Finished rows take the level's own background; every other row is grey.
                layout.setBackgroundResource(lessons.get(i).progress == 100 && i < lessons.size() ? category.backgroundRes : R.drawable.lessonbackgroundgrey);
                layout.setPadding((int)(5*scale),(int)(10*scale),(int)(5*scale),(int)(10*scale));
                // Rows span the full width, with a 10 dp gap below each one.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(0,0,0,(int)(10*scale));
                layout.setLayoutParams(layoutParams);

                TextView title = new TextView(this);
                title.setSingleLine(true);
                // The number shown is the global list index, not the position within the level;
                // for example, the first intermediate lesson reads as lesson 17.
                title.setText(Keyboard.Companion.getStringResource(R.string.Lesson)+" "+ AppUtils.formatNumber(i) + ": " + lessons.get(i).title);
                title.setTextSize(20);
                // Weight 80 against the button's 20 splits the width left over after the progress
                // label, which only wraps its own text.
                title.setLayoutParams(new LinearLayout.LayoutParams(
                        0, LinearLayout.LayoutParams.WRAP_CONTENT, 80f));
                // The title turns grey when the requirement is above the current level and the
                // lesson is untouched. Unlike the label and the button, this test ignores whether
                // ads are enabled.
                title.setTextColor(lessons.get(i).requiredScore > Achievements.Companion.currentLevel() && lessons.get(i).progress == 0 ? Color.rgb(100, 100, 100) : Color.rgb(0, 0, 0));
                title.setTypeface(Keyboard.Companion.getRegularFont());
                layout.addView(title);

                TextView progress = new TextView(this);
                progress.setTextSize(20);
                progress.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                // Lock case: the label shows a cross mark followed by the required score in dark
                // red instead of a percentage. This test uses progress <= 0, while the button and
                // StartLesson use == 0.
                if (lessons.get(i).requiredScore > Achievements.Companion.currentLevel() && lessons.get(i).progress <= 0 && !Keyboard.Companion.isAdsEnabled()) {
                	progress.setText("\u2718" + lessons.get(i).requiredScore);
                	progress.setTextColor(Color.rgb(100,0,0));
				} else {
                    progress.setText(lessons.get(i).progress + "%");
                    progress.setTypeface(Keyboard.Companion.getRegularFont());
                    // The percentage is green only at exactly 100 and grey below that.
                    progress.setTextColor(lessons.get(i).progress == 100 ? Color.rgb(0, 100, 0) : Color.rgb(100, 100, 100));
                }
                layout.addView(progress);

                // A row without a positive songId gets no button, so that lesson cannot be started
                // from here.
                if (lessons.get(i).songId > 0) {
                    Button startButton = new Button(this);
                    startButton.setLayoutParams(new LinearLayout.LayoutParams(
                            0, (int) (40 * scale), 20f));
                    // Button text: repeat for finished lessons, locked for untouched lessons whose
                    // requirement is above the current level while ads are off, and start
                    // otherwise.
                    if (lessons.get(i).progress < 100) {
                        if (lessons.get(i).requiredScore > Achievements.Companion.currentLevel() && lessons.get(i).progress == 0 && !Keyboard.Companion.isAdsEnabled()) {
                            startButton.setText(R.string.Locked);
                            startButton.setTextColor(Color.rgb(200,200,200));
                        } else
                            startButton.setText(Keyboard.Companion.getStringResource(R.string.Start));
                    } else
                        startButton.setText(Keyboard.Companion.getStringResource(R.string.LessonRepeat));
                    startButton.setBackgroundResource(android.R.drawable.picture_frame);
                    // The tag carries the list index that StartLesson reads back, so the click
                    // handler needs no captured state.
                    startButton.setTag(i);
                    startButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View theButton) {
                            StartLesson(theButton);
                        }
                    });
                    layout.addView(startButton);
                }

                ((LinearLayout)findViewById(R.id.LessonsList)).addView(layout);
            }
        }
    }
    
    /**
     * Toggles the advanced level. Pressed while advanced is shown, it acts as back. Otherwise it
     * selects advanced, hides the other two level buttons and the level prompt, shows the welcome
     * text with slot 3's target score, and rebuilds the list. Its own button stays visible, so
     * pressing it again returns to the level choice.
     */
    public void AdvancedClicked(View btn) {

        if (category.code.equals("A")) {
            onBackPressed();
            AppUtils.log("Back");
        } else {
            // byCode returns the shared slot-3 object, so the == filter in buildLessonWidgets
            // finds the advanced lessons.
            category = LessonCategory.byCode("A");
            findViewById(R.id.IntermediateButton).setVisibility(View.GONE);
            findViewById(R.id.BeginnerButton).setVisibility(View.GONE);
            findViewById(R.id.ChooseLevel).setVisibility(View.GONE);

            ((TextView) findViewById(R.id.LessonsWelcome)).setText(AppUtils.fillTemplate1(Keyboard.Companion.getStringResource(R.string.LessonAdvancedWelcome),
                    "" + LessonCategory.categories[3].targetScore));
            buildLessonWidgets();
        }
    }
    
    /**
     * Same toggle as AdvancedClicked, for the beginner level; the welcome text uses slot 1's
     * target score.
     */
    public void BeginnerClicked(View btn) {

        if (category.code.equals("B")) {
            onBackPressed();
            AppUtils.log("Back");
        } else {
            category = LessonCategory.byCode("B");
            findViewById(R.id.IntermediateButton).setVisibility(View.GONE);
            findViewById(R.id.AdvancedButton).setVisibility(View.GONE);
            findViewById(R.id.ChooseLevel).setVisibility(View.GONE);

            ((TextView) findViewById(R.id.LessonsWelcome)).setText(AppUtils.fillTemplate1(Keyboard.Companion.getStringResource(R.string.LessonBeginnerWelcome),
                    "" + LessonCategory.categories[1].targetScore));
            buildLessonWidgets();
        }
    }
    
    /**
     * Same toggle for the intermediate level using slot 2's target score, with the old and new
     * codes logged around the switch.
     */
    public void IntermediateClicked(View btn) {

        if (category.code.equals("I")) {
            onBackPressed();
            AppUtils.log("Back **********************");
        } else {
            AppUtils.log("Old Kategory is "+category.code+" ******************");
            category = LessonCategory.byCode("I");
            AppUtils.log("New Kategory is "+category.code+" ******************");
            findViewById(R.id.BeginnerButton).setVisibility(View.GONE);
            findViewById(R.id.AdvancedButton).setVisibility(View.GONE);
            findViewById(R.id.ChooseLevel).setVisibility(View.GONE);

            ((TextView) findViewById(R.id.LessonsWelcome)).setText(AppUtils.fillTemplate1(Keyboard.Companion.getStringResource(R.string.LessonIntermediateWelcome),
                    "" + LessonCategory.categories[2].targetScore));
            buildLessonWidgets();
       }
    }
    
    /**
     * Reads the list index from the button tag. A locked lesson opens a popup that gives the
     * required score, the current level and the level-up hint. Otherwise settings are saved, the
     * index is passed to setVolumeLevel, an event is sent, and the Main activity is started.
     */
    public void StartLesson(View btn) {
        // Tag 0 is the placeholder entry, which is not a real lesson.
        if ((int) (btn.getTag()) == 0)
            return;
        // Same lock rule as the row's button: requirement above the current level, progress
        // exactly 0, and ads not enabled.
        if (lessons.get((int) (btn.getTag())).requiredScore > Achievements.Companion.currentLevel() && lessons.get((int) btn.getTag()).progress == 0 && !Keyboard.Companion.isAdsEnabled())
        	new Popup(this, null, AppUtils.fillTemplate2(Keyboard.Companion.getStringResource(R.string.SorryNoLesson),
                    lessons.get(((int) btn.getTag())).requiredScore +"", Achievements.Companion.currentLevel()+"")
                    + "<br><br>" + Keyboard.Companion.getStringResource(R.string.HowToLevelUp), Keyboard.Companion.getStringResource(R.string.OK))
                            .addImage(this, R.drawable.teacher, Keyboard.Companion.dpToPx(30), Keyboard.Companion.dpToPx(30));
        else {
            // Settings are saved before the activity switch. The index then goes to setVolumeLevel
            // and is read back through getVolumeLevel for the event text.
            Keyboard.Companion.saveSettings("Lesson");
            Keyboard.Companion.setVolumeLevel((int) btn.getTag());
            Keyboard.Companion.sendEvent("Lesson", "Chose " + Keyboard.Companion.getVolumeLevel());
            startActivity(new Intent(Lessons.this, Main.class));
        }
    }

    /**
     * Inside a level, back returns to the level choice: the selection resets to slot 0, the prompt
     * and all three level buttons reappear, and the list is emptied. Only when no level is
     * selected does the default back handling run.
     */
    @Override
    public void onBackPressed() {
        if (! category.code.equals("")) {
            category = LessonCategory.categories[0];
            AppUtils.log("Lesson: onBack: Selected category is "+category.code);
            findViewById(R.id.ChooseLevel).setVisibility(View.VISIBLE);
            findViewById(R.id.IntermediateButton).setVisibility(View.VISIBLE);
            findViewById(R.id.BeginnerButton).setVisibility(View.VISIBLE);
            findViewById(R.id.AdvancedButton).setVisibility(View.VISIBLE);
            updateWelcomeText();
            ((LinearLayout) findViewById(R.id.LessonsList)).removeAllViews(); // complete re-build
        } else
            super.onBackPressed();
    }

    /**
     * Loads the layout, makes sure the category table exists and gives a new instance the slot-0
     * selection. The whole setup is wrapped so that an OutOfMemoryError is logged and reported
     * instead of ending the activity. The lesson rows are built in onResume, not here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_lessons);
            // In a new process the static table starts out null; filling it here keeps the slot-0
            // lookup below from failing.
            if (LessonCategory.categories == null) {
                Keyboard.Companion.sendEvent("e", "Lesson Categories was null onCreate");
                LessonCategory.initCategories();
            }
            // A new activity instance starts with no selection, so it opens on the level choice.
            if (category == null)
                category = LessonCategory.categories[0];
            // The low-memory background is applied first. If applying the full background throws
            // OutOfMemoryError, the catch is reached with the lighter one already set.
            findViewById(R.id.LessonsLayout).setBackgroundResource(R.drawable.learningbackgroundlowmem);
            findViewById(R.id.LessonsLayout).setBackgroundResource(R.drawable.learningbackground);
        } catch (OutOfMemoryError out) {
            AppUtils.log("Lessons: out of memory.");
            Keyboard.Companion.sendEvent("e", "Out of Memory in Lessons.");
        }
    }
    
    /**
     * Only reports the exit; settings are saved in onPause, which runs before this.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Keyboard.Companion.sendEvent("Lesson", "Quit Activity");
    }
    
    /**
     * Saves settings and marks the app hidden each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        Keyboard.Companion.saveSettings("");
        Keyboard.Companion.setAppVisible(false);
    }
    /**
     * Runs on every return to the screen and rebuilds the view from the shared state. It restores
     * missing categories and lessons, applies fonts and loads settings. It then refreshes the
     * category indices and the welcome text and recreates the rows.
     */
    @Override
    public void onResume() {
        super.onResume();
        Keyboard.Companion.setAppVisible(true);
        Chat.helper.startNotificationThread(this);
        // Same guard as in onCreate, for a resume where the static table is missing.
        if (LessonCategory.categories == null) {
            Keyboard.Companion.sendEvent("e", "Lesson Categories was null onResume");
            LessonCategory.initCategories();
        }
        Keyboard.Companion.sendEvent("Lesson", "Resume");
        // An empty list means the static data was lost. After reloading, the selection is looked
        // up again by its code so that it refers to the new category objects, which
        // buildLessonWidgets compares by reference.
        if (lessons.isEmpty()) {
            Keyboard.Companion.sendEvent("e", "Lessons: There were no lessons.");
            ensureLessonsLoaded(this);
            category = LessonCategory.byCode(category.code);
        }

        ((TextView)findViewById(R.id.LessonsHeadLine)).setTypeface(Keyboard.Companion.getRegularFont(), Typeface.BOLD);
        Keyboard.Companion.applyTypeface((ViewGroup)findViewById(R.id.LessonsLayout));

        // Settings are loaded before refreshProgress and buildLessonWidgets, which both read each
        // lesson's progress.
        Keyboard.Companion.loadSettings("", false);
        refreshProgress();
        updateWelcomeText();
        buildLessonWidgets();
    }

}

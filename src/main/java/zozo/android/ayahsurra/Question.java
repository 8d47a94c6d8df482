/*
 * Runs a timed multiple-choice quiz over Quran verses: the player either names the surah a shown
 * ayah comes from, or picks the opening words of the ayah that follows the shown block. Two
 * TelaweInfo records are kept, the question on screen and one already built for the next turn, so
 * the AyahPlayer can prepare the next recitation while the current one is answered. An answer tap
 * scores it and starts a blink animation whose end callback either presents the next question or
 * shows the score dialog. The reader spinner, the auto-play checkbox and player errors all
 * invalidate the player and mark both records as new audio, and onPause stores the level score and
 * user stats.
 */
package zozo.android.ayahsurra;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import zozo.android.ayahsurra.AyahPlayer.TelaweInfo;
import zozo.android.ayahsurra.QuranData.AyahData;

/**
 * Acts as its own listener for clicks, animation end, player callbacks and spinner selection, so
 * all UI events arrive in this one object.
 */
public class Question extends Activity implements View.OnClickListener,
		Animation.AnimationListener, AyahPlayer.AyahPlayerUser, AdapterView.OnItemSelectedListener {

	TextView ayahTextView;
	Button ans0;
	Button ans1;
	Button ans2;
	Button ans3;
	String correctAnswer;
	int currQuestion = 0;
	int points = 0;
	/**
	 * A value of -1 means a practice round with no level; showScore and onPause test for exactly
	 * -1, while getLevelName treats any negative value as practice.
	 */
	int levelIndex = -1; // index to levels array
	int mode = 0;
	int questionType = 0;
	int first_surah = 0;
	int last_surah = 113;
	TextView levelTextView;

	/**
	 * telaweInfoCur is the question being shown; telaweInfoNext is built one step ahead and
	 * carries the chosen readerId forward to each new question.
	 */
	AyahPlayer.TelaweInfo telaweInfoCur;
	AyahPlayer.TelaweInfo telaweInfoNext;

	ProgressBar bufferingBar;
	ImageButton playButton;
	CheckBox checkAuto;
	Spinner readerSpin;

	private AyahPlayer player;
	private UserStats stats;
	private LevelsData levelsData;
	private CompleteAyahLevels levelsCompleteAyah;

	boolean autoChecked;

	static final int QuestionTypeGuessSurah = 0;
	static final int QuestionTypeGuessNextAyah = 1;

	// param has to be in the correct range
	private String getLevelName(int level) {
		// Negative levels get the fixed practice label instead of a lookup in either level table.
		if (level < 0) {
			return "تمرين";
		} else {
			if (this.questionType == QuestionTypeGuessSurah) {
				return LevelsData.names[levelIndex];
			} else { // GuessNextAyah
				return levelsCompleteAyah.getLevelName(level);
			}
		}
	}

	/**
	 * Round length depends on question type; onCreate picks one of these into numberOfQuestions.
	 */
	final int NUMBER_OF_QUESTIONS_GUESS_SURAH = 20;
	final int NUMBER_OF_QUESTIONS_GUESS_AYAH = 10;
	int numberOfQuestions = NUMBER_OF_QUESTIONS_GUESS_SURAH;

	final String APP_STORE_LINK = " http://store-link.example/app";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Missing keys fall back to the full range, surah indices 0 to 113, and to practice
			// mode with surah questions.
			this.first_surah = extras.getInt("first_surah", 0);
			this.last_surah = extras.getInt("last_surah", 113);

			this.levelIndex = extras.getInt("levelIndex", -1);
			this.mode = extras.getInt("levelMode", 0);
			this.questionType = extras.getInt("question_type",
					QuestionTypeGuessSurah);
		}

		// layout depends on the question type
		if (this.questionType == QuestionTypeGuessNextAyah) {
			// Any question_type other than the next-ayah value falls through to the surah layout
			// and the 20-question round.
			setContentView(R.layout.question_next_ayah);
			numberOfQuestions = NUMBER_OF_QUESTIONS_GUESS_AYAH;
		} else {
			setContentView(R.layout.question);
			numberOfQuestions = NUMBER_OF_QUESTIONS_GUESS_SURAH;
		}

		ayahTextView = (TextView) findViewById(R.id.TypeWriter);
		ans0 = (Button) findViewById(R.id.button1);
		ans1 = (Button) findViewById(R.id.button2);
		ans2 = (Button) findViewById(R.id.button3);
		ans3 = (Button) findViewById(R.id.button4);

		playButton = (ImageButton) findViewById(R.id.PlayPause);
		playButton.setOnClickListener(this);
		bufferingBar = (ProgressBar) findViewById(R.id.bufferingBar);

		readerSpin = (Spinner) findViewById(R.id.my_spinner);
		readerSpin.setOnItemSelectedListener(this);

		bufferingBar.setVisibility(View.INVISIBLE);

		checkAuto = (CheckBox) findViewById(R.id.chkBoxAuto);
		checkAuto.setOnClickListener(this);
		checkAuto.setChecked(true);
		this.autoChecked = true;

		levelTextView = (TextView) findViewById(R.id.level);

		initPlayer();
		initReadersSpinner();

		MyApp app = (MyApp) this.getApplication();
		stats = app.stats;
		levelsData = app.getLevelsData();
		this.levelsCompleteAyah = app.completeAyahLevels;
		// Only real levels change the title; practice rounds keep the default one.
		if (levelIndex >= 0) {
			setTitle(this.getLevelName(levelIndex));
		}

	
		// Both fields start on the same record so the shift in nextQuestion (cur takes next)
		// presents it and builds a fresh next; buildNextQuestion sees a null telaweInfoNext here,
		// so the first reader is 0.
		telaweInfoNext = this.telaweInfoCur = buildNextQuestion();

		nextQuestion();
	}

	LevelsData getLevels() {
		MyApp app = (MyApp) this.getApplication();
		return app.getLevelsData();
	}

	void nextQuestion() {

        // Fully releases the current audio before the records are swapped, so the old recitation
        // does not keep playing over the new question.
        playerPause(true);

		telaweInfoCur = telaweInfoNext;
		telaweInfoNext = buildNextQuestion();

		// The upcoming ayah is prepared ahead only in auto-play mode; otherwise audio is loaded
		// when Play is pressed.
		if (autoChecked)
			player.prepare(telaweInfoNext);

		presentQuestion(telaweInfoCur);
	}

	@Override
	protected void onDestroy() {
		// The player is released before the activity is torn down so its media resources are not
		// held after the screen is gone.
		player.release();
		player = null;
		super.onDestroy();
		Log.d("Question", "Destroyed");
	}

	private void initReadersSpinner() {
		ArrayAdapter<String> aa = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, AyahPlayer.readers);
		aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		this.readerSpin.setAdapter(aa);
	}

	private void initPlayer() {
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// The player is told whether this round is in next-ayah mode.
		player = new AyahPlayer(this, this.questionType==QuestionTypeGuessNextAyah);
	}

	private static class QuestionData {
		String question;
		String correctAnswer;
		Set<String> wrongAnswers;
	}

	private QuestionData buildQuestionData(int questionType, int surahNum,
			int AyahNum, int nAyahs) {
		QuestionData q = new QuestionData();
		if (questionType == QuestionTypeGuessNextAyah) {
            // The shown text ends with the surah name and a 1-based ayah number, so zero-based
            // AyahNum 4 is labelled 5.
            q.question =QuranData.INSTANCE.getAyahString(surahNum,AyahNum, nAyahs) + "\n\n\n" + "- " + "سورة"
					+ QuranData.INSTANCE.getSurrahName(surahNum) + "," + "اية " + (AyahNum+1) + " -";
			// The correct answer is the start of the ayah right after the shown block: AyahNum 4
			// with 2 ayahs shown gives index 6.
			String nextAyahOfCorrectAnswer = QuranData.INSTANCE
					.getAyahString(surahNum, AyahNum + nAyahs, 1);
			q.correctAnswer = QuranData.getFirstWords(nextAyahOfCorrectAnswer);
			q.wrongAnswers = QuranData.INSTANCE.getRandomAyahAround(3, AyahNum,
					AyahNum + nAyahs, surahNum);
		} else {// guess surah

			q.question = QuranData.INSTANCE.getAyahString(surahNum, AyahNum, nAyahs);
			q.correctAnswer = QuranData.INSTANCE.getSurrahName(surahNum);
			// Wrong surah names are drawn from the same first_surah to last_surah range as the
			// question.
			q.wrongAnswers = QuranData.INSTANCE.getRandomSurrahsName(3, surahNum, this.first_surah, this.last_surah);
		}
		return q;
	}

	/**
	 * Ayah indices are zero-based: for a surah of length 7, curAyah 6 gives 7, which is not below
	 * 7, so -1 signals the end.
	 */
	private int getNextAyah(int curAyah, int surah) {
		int nextAyah = curAyah + 1;
		if (nextAyah >= QuranData.INSTANCE.getSurahLength(surah))
			return -1;
		else
			return nextAyah;
	}

	private AyahData getNextAyahQuestion(TelaweInfo telawe, int firstSurah, int lastSurah) {
		AyahData ret = new AyahData();
		ret.NumberOfAyahs = 1;

		if (telawe != null) {
			ret.ayahNumber = telawe.ayahId;
			ret.surahNumber = telawe.surahId;

			ret.ayahNumber = getNextAyah(telawe.ayahId, telawe.surahId);

			if (ret.ayahNumber != -1) {
				return ret;
			}
		}
		ret.surahNumber = QuranData.getRandom(firstSurah, lastSurah);

		int surahLength = QuranData.INSTANCE.getSurahLength(ret.surahNumber);
		if (surahLength < 10) {
			ret.ayahNumber = 0;
		} else {
			ret.ayahNumber = QuranData.getRandom(0, surahLength - 1);
		}

		return ret;
	}

	/**
	 * Picks a random ayah inside the surah range, with flags chosen by level mode and question
	 * type, and keeps the reader already selected.
	 */
	private TelaweInfo buildNextQuestion() {
		TelaweInfo nextInfo = new TelaweInfo();
        // flags passed to getRandomAyah
        int controls = 0;

        // The bits combine: the first-ayahs mode together with the next-ayah type sets both.
        if (mode == CompleteAyahLevels.Level.levelModeStart)
            controls|=QuranData.quranDataControlFirstAyah;

        if(this.questionType==QuestionTypeGuessNextAyah)
            controls|=QuranData.quranDataControlNotLastAyah;


        AyahData ayah = QuranData.INSTANCE.getRandomAyah(this.first_surah, this.last_surah, controls);
        nextInfo.ayahId = ayah.ayahNumber;
        nextInfo.surahId = ayah.surahNumber;
        nextInfo.NumberOfAyahs = ayah.NumberOfAyahs;
        // newAyah set to true marks audio that the player has not yet loaded for this record.
        nextInfo.newAyah = true;
        nextInfo.readerId = telaweInfoNext != null ? telaweInfoNext.readerId
                : 0;

		return nextInfo;
	}

	private void presentQuestion(TelaweInfo telaweInfo) {
		// Counts presented questions, so the label reads 1/20 for the first surah question.
		currQuestion++;
		resetButtonsStyle();

		// Forces the player to load this ayah fresh even if the record was played before.
		telaweInfo.newAyah = true;
		if (this.autoChecked) {
			this.playerPlay(telaweInfo);
		}

		QuestionData data = this.buildQuestionData(this.questionType,
				telaweInfo.surahId, telaweInfo.ayahId,
				telaweInfo.NumberOfAyahs);

		String question = data.question;
		correctAnswer = data.correctAnswer;
		Set<String> wrongAnswers = data.wrongAnswers;

		// Three wrong answers plus the correct one fill exactly four buttons; get(3) below
		// requires wrongAnswers to hold three entries.
		List<String> answers = new ArrayList<String>();
		answers.addAll(wrongAnswers);
		answers.add(correctAnswer);

		// Shuffling places the correct answer on a random button each time.
		Collections.shuffle(answers);

		ayahTextView.setText(question);
		ans0.setText(answers.get(0));
		ans1.setText(answers.get(1));
		ans2.setText(answers.get(2));
		ans3.setText(answers.get(3));

		levelTextView.setText(currQuestion + "/" + numberOfQuestions);
	}

	/**
	 * Detaching the answer buttons makes later taps do nothing until presentQuestion reattaches
	 * them through resetButtonsStyle.
	 */
	private void removeListeners() {
		ans0.setOnClickListener(null);
		ans1.setOnClickListener(null);
		ans2.setOnClickListener(null);
		ans3.setOnClickListener(null);
	}

	private void resetButtonsStyle() {
		resetButton(ans0);
		resetButton(ans1);
		resetButton(ans2);
		resetButton(ans3);
	}

	/**
	 * Re-registering this activity as listener is what re-enables a button after removeListeners.
	 */
	private void resetButton(Button b) {
		b.setTextColor(Color.BLACK);
		b.setTypeface(null, Typeface.NORMAL);
		b.setOnClickListener(this);
	}

	private void playPressed(ImageButton v) {

		int status = player.play(this.telaweInfoCur);
		setPlayButtonView(status);

		telaweInfoCur.newAyah = false;
	}

	/**
	 * Turning auto-play off drops loaded audio and marks both records new; turning it on plays the
	 * current ayah at once and prepares the next.
	 */
	private void checkBoxAutoPressed(CheckBox b) {
		autoChecked = b.isChecked();
		if (!autoChecked) {
			player.invalidate();
			telaweInfoNext.newAyah = true;
			telaweInfoCur.newAyah = true;
		} else {
			this.playerPlay(telaweInfoCur);
			player.prepare(telaweInfoNext);
		}

	}

	/**
	 * Buffering shows the progress bar with the play icon; only MEDIA_STATUS_PLAYING shows the
	 * pause icon, every other status shows play.
	 */
	private void setPlayButtonView(int status) {
		if (status == AyahPlayer.MEDIA_STATUS_BUFFERING) {
			bufferingBar.setVisibility(View.VISIBLE);
			playButton.setImageResource(R.drawable.button_play);
		} else {
			bufferingBar.setVisibility(View.INVISIBLE);
			if (status == AyahPlayer.MEDIA_STATUS_PLAYING)
				playButton.setImageResource(R.drawable.button_pause);
			else
				playButton.setImageResource(R.drawable.button_play);
		}

	}

	private void playerPlay(TelaweInfo telaweInfo) {
		int status = player.play(telaweInfo);
		setPlayButtonView(status);
		telaweInfo.newAyah = false;

	}

    /**
     * fullRelease is true between questions and false from onPause.
     */
    private void playerPause(boolean fullRelease) {
		player.pause(fullRelease);
		setPlayButtonView(AyahPlayer.MEDIA_STATUS_PAUSED);
	}

	public void onPlayCompleted() {
		setPlayButtonView(AyahPlayer.MEDIA_STATUS_PAUSED);
	}

	/**
	 * An error while auto-play is on only switches auto-play off; with it already off, the
	 * connection dialog is shown. Either way both records must be reloaded.
	 */
	public void onPlayError(int what, int extra) {

		player.invalidate();
		telaweInfoNext.newAyah = true;
		telaweInfoCur.newAyah = true;

		if (this.autoChecked) {
			autoChecked = false;
			checkAuto.setChecked(false);
		} else {
			showDownloadErrorDialog();
		}
		setPlayButtonView(AyahPlayer.MEDIA_STATUS_PAUSED);
	}

	public void onPlayReady() {
		setPlayButtonView(AyahPlayer.MEDIA_STATUS_PLAYING);
	}

	public void onItemSelected(AdapterView parent, View view, int pos, long id) {

	    // A selection equal to the stored reader is ignored, e.g. position 0 against the default
	    // readerId 0, so audio is not restarted needlessly.
	    if(this.telaweInfoNext.readerId==pos) return;

        TelaweInfo telaweInfoCur = this.telaweInfoCur;
		// Both records take the new reader so the current and the prepared question use the same
		// voice.
		this.telaweInfoNext.readerId = pos;
		this.telaweInfoCur.readerId=pos;


		this.telaweInfoNext.newAyah = true;
		this.telaweInfoCur.newAyah = true;

		player.invalidate();

		if (this.autoChecked) {
			playerPlay(telaweInfoCur);
			player.prepare(this.telaweInfoNext);
		}
	}

	public void onNothingSelected(AdapterView parent) {

	}

	// handler for any connection error
	private void showDownloadErrorDialog() {

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		alertDialogBuilder.setTitle("خطأ في الإتصال!");

		alertDialogBuilder.setMessage(
				"الرجاء التأكد من الإتصال بشبكة الإنترنت").setCancelable(false);
		alertDialogBuilder.setPositiveButton("موافق",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});

		AlertDialog alertDialog = alertDialogBuilder.create();

		alertDialog.show();
	}

	/**
	 * Play and checkbox clicks return early; any other click comes from an answer button and is
	 * judged by comparing its text with correctAnswer.
	 */
	public void onClick(View v) {
		if (v == playButton) {
			this.playPressed((ImageButton) v);
			return;
		} else if (v == checkAuto) {
			this.checkBoxAutoPressed((CheckBox) v);
			return;
		}

		Button b = (Button) v;
		removeListeners();
		if (b.getText().equals(correctAnswer)) {
			correct(b);

			// Stats are keyed by the surah name of the current question in both question types.
			stats.correctAnswer(QuranData.INSTANCE.getSurrahName(this.telaweInfoCur.surahId));
		
		} else {
			wrong(b);
			stats.wrongAnswer(QuranData.INSTANCE.getSurrahName(this.telaweInfoCur.surahId));
			
			
		}
	}

	/**
	 * Fades from transparent to opaque over 200 ms and repeats 8 times in reverse, nine passes in
	 * all, about 1.8 seconds after a 20 ms offset; this activity is the listener so the end
	 * advances the round.
	 */
	Animation BlinkAnimation() {
		Animation anim = new AlphaAnimation(0.0f, 1.0f);
		anim.setDuration(200); // You can manage the blinking time with this
								// parameter
		anim.setStartOffset(20);
		anim.setRepeatMode(Animation.REVERSE);
		anim.setRepeatCount(8);
		anim.setAnimationListener(this);
		return anim;
	}

	private void correct(Button b) {
		points++;
		b.startAnimation(BlinkAnimation());
		b.setTextColor(Color.parseColor("#095D33"));
		b.setTypeface(null, Typeface.BOLD);
	}

	/**
	 * A wrong choice turns red and the correct button blinks instead; points stay unchanged.
	 */
	private void wrong(Button b) {
		b.setTextColor(Color.RED);

		Button v = correctButton();
		v.startAnimation(BlinkAnimation());
		v.setTextColor(Color.parseColor("#095D33"));
		v.setTypeface(null, Typeface.BOLD);
	}

	/**
	 * Runs when the blink started by correct or wrong finishes, which is how an answer moves the
	 * round on.
	 */
	public void onAnimationEnd(Animation animation) {

		System.out.println("next quesiont" + (currQuestion));
		// currQuestion rises by one per presented question, so with 20 questions the score dialog
		// appears after the 20th answer.
		if (currQuestion == numberOfQuestions)
			showScore();
		else
			nextQuestion();
	}

	public void onAnimationRepeat(Animation animation) {

	}

	public void onAnimationStart(Animation animation) {

	}

	private void showScore() {

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		alertDialogBuilder.setTitle("النتيجة");
		String scoreStr;
		// Level rounds name the level in the score text; practice rounds use the fixed practice
		// label.
		if (this.levelIndex != -1) {
			scoreStr = " مرحلة {" + getLevelName(this.levelIndex)
					+ "} \nالأجوبة الصحيحة: " + points;
		} else {
			scoreStr = " مرحلة {تمرين}" + " \nالأجوبة الصحيحة: " + points;
		}
		alertDialogBuilder
				.setMessage(scoreStr)
				.setCancelable(false)
				.setPositiveButton("عوده", new DialogInterface.OnClickListener() {
					// Back and exit both finish the activity; the dialog is not cancelable, so one
					// of its buttons closes it.
					public void onClick(DialogInterface dialog, int id) {
						Question.this.finish();
					}
				})
				.setNeutralButton("إنشر النتيجة",
						new DialogInterface.OnClickListener() {
							// Sharing sends plain text with the score, level name and game label
							// through a system chooser.
							public void onClick(DialogInterface dialog, int id) {
								String gameMode;
								if (questionType == Question.QuestionTypeGuessSurah) {
									gameMode = "{أية وسورة - إعرف السورة}";
								} else {
									gameMode = "{أية وسورة - آيات}";
								}

								Intent sendIntent = new Intent();
								sendIntent.setAction(Intent.ACTION_SEND);
								sendIntent.putExtra(Intent.EXTRA_SUBJECT,
										"أية وسورة");
								sendIntent
										.putExtra(
												Intent.EXTRA_TEXT,
												" حصلت على "
														+ points
														+ " نقطة "
														+" في مرحلة  {"
														+ getLevelName(levelIndex)
														+ "} "
														+" في مسابقة القرأن الكريم " + gameMode + APP_STORE_LINK);
								sendIntent.setType("text/plain");
								startActivity(Intent.createChooser(sendIntent,
										"Send To"));

							}
						})
				.setNegativeButton("خروج",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								Question.this.finish();
							}
						});

		AlertDialog alertDialog = alertDialogBuilder.create();

		// show it
		alertDialog.show();

	}

	/**
	 * Finds the answer button by text in order ans0 to ans3, returning null if none matches.
	 */
	private Button correctButton() {
		if (ans0.getText().equals(correctAnswer)) {
			return ans0;
		} else if (ans1.getText().equals(correctAnswer)) {
			return ans1;
		} else if (ans2.getText().equals(correctAnswer)) {
			return ans2;
		} else if (ans3.getText().equals(correctAnswer)) {
			return ans3;
		}
		return null;
	}

	/**
	 * Pausing can happen mid-round, so the score stored is the points earned so far, saved into
	 * the level table that matches the question type.
	 */
	@Override
	protected void onPause() {
		super.onPause(); // Always call the superclass method first
		playerPause(false);

		// save current level score
		System.out.println("" + this.levelIndex + " " + points);

		if (this.levelIndex != -1) {
			if (this.questionType == QuestionTypeGuessSurah) {
				levelsData.setLevelScore(this.levelIndex, points);
				int first = levelsData.getFirstLocked();
				Log.i("aya", "getFirstLocked " + first);
				levelsData.save(this.getApplicationContext(),
						MyApp.LEVEL_DATA_FILENAME);
			} else if (this.questionType == QuestionTypeGuessNextAyah) {
				levelsCompleteAyah.setLevelScore(this.levelIndex, points);
				levelsCompleteAyah.save(this.getApplicationContext(),
						MyApp.LEVEL_AYAH_COMPLETE_DATA_FILENAME);
			}

		}

		// User stats are written on every pause, in practice rounds as well as level rounds.
		stats.save(this.getApplicationContext(), MyApp.USER_STATS_FILENAME);
		System.out.println("onPause() called.");
	}

	/**
	 * Passes the text currently shown in the ayah view to ViewScreenShotActivity under the key
	 * "text".
	 */
	public void shareMe(View v) {
		Intent i = new Intent(this, ViewScreenShotActivity.class);
		Bundle b = new Bundle();
		b.putString("text", this.ayahTextView.getText().toString());
		i.putExtras(b);
		startActivity(i);
	}
}

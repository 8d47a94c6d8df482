/*
 * Plays a run of consecutive ayah recordings streamed over HTTP, using a small pool of media
 * players so the next ayah can buffer while the current one plays. play starts a run from a
 * TelaweInfo. It reuses a player that is already ready or buffering for that URL, or it claims a
 * free one and starts asynchronous preparation. onPrepared starts the main player, starts one
 * queued download and buffers the following ayah on another player. onCompletion advances
 * curTelawe through getNext and calls play again until the count runs out, then reports to the
 * AyahPlayerUser. When cutAyahEnd is set, a handler task polls the playing player and ends each
 * ayah just before its end.
 */
package zozo.android.ayahsurra;

import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Handler;
import android.util.Log;

public class AyahPlayer implements OnCompletionListener,OnPreparedListener,OnErrorListener{
	

	  /**
	   * Pool size. With three players, one can play while up to two others hold queued or
	   * buffering ayahs.
	   */
	  static final int NUMBER_OF_MEDIA_PLAYERS = 3;


	  /**
	   * These three values are what play and togglePlay return to the caller.
	   */
	  static final int MEDIA_STATUS_PAUSED = 0;
	  static final int MEDIA_STATUS_PLAYING = 1;
	  static final int MEDIA_STATUS_BUFFERING = 2;

	  
	  
	  /**
	   * Path segment for each reader, indexed by TelaweInfo.readerId and appended to baseUrl by
	   * buildFullUrl.
	   */
	  public static final String reader_url[] = {
		  "Ghamadi_40kbps",
		  "Abdul_Basit_Mujawwad_128kbps",
		  "Abdul_Basit_Murattal_64kbps",
		  "Abdurrahmaan_As-Sudais_64kbps",
		  "Abu_Bakr_Ash-Shaatree_64kbps",
		  "Alafasy_64kbps",

		  "Husary_Muallim_128kbps",
		  "Husary_64kbps",
		  "Husary_Mujawwad_64kbps",
		  "Maher_AlMuaiqly_64kbps",
		  "Khaalid_Abdullaah_al-Qahtaanee_192kbps",
		  "Abdullah_Basfar_64kbps",


		  "Muhsin_Al_Qasim_192kbps",
		  "Yasser_Ad-Dussary_128kbps",
		  "Saood_ash-Shuraym_64kbps",
		  "Muhammad_Jibreel_64kbps",
		  "mahmoud_ali_al_banna_32kbps",
		  "Mustafa_Ismail_48kbps",
		  "Ahmed_ibn_Ali_al-Ajamy_64kbps_QuranExplorer.Com",
		  "Minshawy_Murattal_128kbps",
		  "Minshawy_Mujawwad_64kbps" 
		  
	  };

	  /**
	   * Has the same number of entries as reader_url, 21.
	   */
	  public static final String readers[] = {
		  "سعد الغامدي", 
		  "عبد الباسط (تجويد)",
		  "عبد الباسط (ترتيل)",
		  "عبد الرحمن السديس",
		  "أبو بكر الشاطري",
		  "مشاري العفاسي",
		  
		  "محمود الحصري (معلم)",
		  "محمود الحصري (ترتيل)",
		  "محمود الحصري (تجويد)",
		  "ماهر معيقلي",
		  "خالد القحطاني",
		  "عبدالله بصفر",

		  "محسن القاسم",
		  "ياسر الدوسري",
		  "سعود الشريم",
		  "محمد جبريل",
		  "محمود علي البنا",
		  "مصطفى إسماعيل",

		  "أحمد علي العجمي",
		  "محمد المنشاوي (ترتيل)",
		  "محمد المنشاوي (تجويد)"
	  };

	  final static String baseUrl = "http://www.everyayah.com/data/";

	  /**
	   * Receives the ready, completed and error callbacks.
	   */
	  private AyahPlayerUser user;
	  private boolean cutAyahEnd;
	  private MyMediaPlayer [] mediaPlayer;

	  /**
	   * Player of the ayah being played or awaited. It is set to null by invalidate, by a
	   * server-died error and by onCompletion before it moves on.
	   */
	  private MyMediaPlayer currentPlaying;



	  /**
	   * play resets both counters whenever a new ayah starts, so NumberOfPlayed is 1 each time
	   * onCompletion hands it to getNext.
	   */
	  int NumberOfPlayed;
	  /**
	   * Zero means the main player for the current ayah has not started yet; onPrepared uses that
	   * to tell the main player from a secondary one.
	   */
	  int NumberOfPrepared;



	  /**
	   * Position of a run: zero-based surah and ayah indexes, the number of ayahs left including
	   * the current one, and a reader index. newAyah tells play to load audio instead of toggling
	   * pause.
	   */
	  static class TelaweInfo {
		  int surahId;
		  int ayahId;
		  int NumberOfAyahs;
		  int readerId;
		  boolean newAyah;
		  

		  TelaweInfo()
		  {
			  
		  }
		  
		  /**
		   * The fields are primitives, so later changes to the copy by getNext and onPrepared
		   * leave the caller's object untouched.
		   */
		  TelaweInfo(TelaweInfo copy)
		  {
			  this.surahId = copy.surahId;
			  this.ayahId = copy.ayahId;
			  this.NumberOfAyahs = copy.NumberOfAyahs;
			  this.readerId = copy.readerId;
			  this.newAyah = copy.newAyah;

		  }
	  }

	  
	  /**
	   * Run position that onCompletion advances and passes back into play.
	   */
	  TelaweInfo curTelawe;

	  /**
	   * A Handler built without a Looper binds to the constructing thread's looper, so the polling
	   * task runs on that thread.
	   */
	  Handler m_handler = new Handler();

	  /**
	   * Runs every 100 ms, and only while cutAyahEnd is set. startRepeatingTask runs it once
	   * right away, and each run then schedules the next one.
	   */
	  Runnable m_handlerTask = new Runnable()
	  {
	      @Override 
	      public void run() {

	    	  try
	    	  {
	    		  if (currentPlaying != null)
	    		  {
		    		  if (currentPlaying.isPlaying())
		    		  {
		    			  // Cuts the ayah when less than 300 ms remain. For example, a duration of
		    			  // 5000 and a position of 4750 leave 250, so the player is stopped and
		    			  // onCompletion moves to the next ayah.
		    			  if (currentPlaying.getDuration() - currentPlaying.getCurrentPosition() < 300)
		    			  {
		    				  currentPlaying.stop();
		    				  onCompletion(currentPlaying);
		    			  }
		    			 
		    		  }
	    		  }
	    	  }
        	  catch(IllegalStateException ex)
        	  {
        		  // Thrown when the player's state forbids the query; this removes any pending
        		  // run.
        		  stopRepeatingTask();
        	  }

	          if (cutAyahEnd)
	        	  m_handler.postDelayed(m_handlerTask, 100);
	      }
	  };


	  /**
	   * MediaPlayer that also carries its pool status and URL. The usual path is FREE, then
	   * ASSIGNED, BUFFERING, READY or PLAYING, then back to FREE.
	   */
	  static private class MyMediaPlayer extends MediaPlayer
	  {
		  static final int PLAYER_STATUS_FREE = 0;
		  static final int PLAYER_STATUS_ASSIGNED = 1;
		  static final int PLAYER_STATUS_BUFFERING = 2;
		  static final int PLAYER_STATUS_READY = 3;
		  static final int PLAYER_STATUS_PLAYING = 4;
		  static final int PLAYER_STATUS_COMPLETE = 5;

		  public int status = PLAYER_STATUS_FREE;
		  public String url;

	  }


	  interface AyahPlayerUser 
	  {
		  public void onPlayReady();
		  public void onPlayCompleted();
		  public void onPlayError(int what, int extra);
	  }


	  public AyahPlayer(AyahPlayerUser user, boolean cutAyahEnd)
	  {
		  this.user = user;
		  this.cutAyahEnd = cutAyahEnd;

		  // The pool exists from construction on; its players are released only by release or by a
		  // server-died error.
		  initMediaPlayer();
	  }

	  private void initMediaPlayer() 
	  {
		  mediaPlayer = new MyMediaPlayer[NUMBER_OF_MEDIA_PLAYERS];
		  for (int indx = 0; indx < NUMBER_OF_MEDIA_PLAYERS; indx++)
		  {
			  mediaPlayer[indx] = new MyMediaPlayer();
			  // The prepared listener is added later, in prepareDownload, when a player gets a
			  // URL.
			  mediaPlayer[indx].setOnCompletionListener(this);
			  mediaPlayer[indx].setOnErrorListener(this); 
		  }

		  if (BuildConfig.DEBUG) Log.d("TAG_player", "players Inited");
	  }

	  /**
	   * Only marks every slot free and tells the user playback completed; the players are not
	   * stopped here, and prepareDownload resets them when they are reused.
	   */
	  public void invalidate()
	  {
		  for(int indx = 0; indx < NUMBER_OF_MEDIA_PLAYERS; indx++)
		  {
			  mediaPlayer[indx].status = MyMediaPlayer.PLAYER_STATUS_FREE;
			  mediaPlayer[indx].url = null;
		  }

		  currentPlaying = null;

		  this.user.onPlayCompleted();
		  
		  if (BuildConfig.DEBUG) Log.d("TAG_player", "invalidate all");
	  }
	  
	  /**
	   * Keeps the current player and drops every queued or buffering next ayah.
	   */
	  public void invalidatePreparing()
	  {
		  for(int indx = 0; indx < NUMBER_OF_MEDIA_PLAYERS; indx++)
		  {
			  if (mediaPlayer[indx] != currentPlaying)
			  {
				  mediaPlayer[indx].status = MyMediaPlayer.PLAYER_STATUS_FREE;
				  mediaPlayer[indx].url = null;
			  }
		  }
		  
		  if (BuildConfig.DEBUG) Log.d("TAG_player", "invalidate preparing");
	  }

	  /**
	   * Indexes are zero-based, hence the +1. For example, readerId 5, surahId 0 and ayahId 6 give
	   * baseUrl + "Alafasy_64kbps/001007.mp3".
	   */
	  private String buildFullUrl(TelaweInfo telawah)
	  {
		  String fullUrl = baseUrl;
		  fullUrl += reader_url[telawah.readerId]+"/";
		  fullUrl += String.format("%03d", telawah.surahId + 1);
		  fullUrl += String.format("%03d", telawah.ayahId + 1);
		  fullUrl += ".mp3";

		  if (BuildConfig.DEBUG) Log.d("TAG_player", "built url: " + fullUrl);

		  return fullUrl;
	  }

	  /**
	   * Worked run with NumberOfAyahs 3. The first completion checks 1 >= 3, which is false, so
	   * NumberOfAyahs drops to 2. The second checks 1 >= 2, which is false, so it drops to 1. The
	   * third checks 1 >= 1 and stops, so three ayahs play.
	   */
	  private boolean getNext(TelaweInfo telawah)
	  {
		  if (NumberOfPlayed >= telawah.NumberOfAyahs)
			  return false;

		  telawah.ayahId++;
		  telawah.NumberOfAyahs--;
		  telawah.newAyah = true;


		  return true;
	  }

	  /**
	   * Returns the first free slot. If none is free, forcePlay frees all slots, which also fires
	   * onPlayCompleted, and forcePrepare frees all but the current one. Without either flag it
	   * returns null. The retry passes false for both flags, so it recurses at most once.
	   */
	  private MyMediaPlayer getAvailablePlayer(boolean forcePlay, boolean forcePrepare)
	  {
		  MyMediaPlayer mp = null;

		  for(int indx = 0; indx < NUMBER_OF_MEDIA_PLAYERS;indx++) {
			  if (mediaPlayer[indx].status == MyMediaPlayer.PLAYER_STATUS_FREE
					  ) {
				  mp = mediaPlayer[indx];
				  if (BuildConfig.DEBUG) Log.d("TAG_player", "Availabel at index" + indx);
				  return mp;
			  }
		  }

		  if (forcePlay)
		  {
			  this.invalidate();
			  if (BuildConfig.DEBUG) Log.d("TAG_player", "Warning no player to play invalidate all");
		  }
		  else if (forcePrepare)
		  {
			  this.invalidatePreparing();
			  if (BuildConfig.DEBUG) Log.d("TAG_player", "Warning no player to prepare invalidate preparing");
		  }
		  else
		  {
			  if (BuildConfig.DEBUG) Log.d("TAG_player", "Error no player to use invalidate preparing");
			  return mp;
		  }

		  mp = getAvailablePlayer(false, false);

		  return mp;
	  }




	  private void prepareDownload(MyMediaPlayer mp, String url, boolean start)
	  {

		  try{
			  // reset puts the player back in the idle state, which setDataSource requires.
			  mp.reset();
			  mp.setDataSource(url);
			  mp.setOnPreparedListener(this);
			  mp.url = url;
			  // start buffers right away; otherwise the player waits as ASSIGNED until
			  // downloadNextAssigned starts it. On an exception the error is only logged and the
			  // status stays as it was.
			  if (start)
			  {
				  mp.status = MyMediaPlayer.PLAYER_STATUS_BUFFERING;
				  mp.prepareAsync();

			  }

			  else
				  mp.status = MyMediaPlayer.PLAYER_STATUS_ASSIGNED;
		  } catch (Exception e) {
			  Log.e("tag", e.getMessage(), e);
		  }
	  }


	  /**
	   * Resumes or pauses currentPlaying and starts or stops the polling task with it.
	   */
	  private int togglePlay(){

		  if (currentPlaying != null)
		  {
			  if(!currentPlaying.isPlaying()) {
				  currentPlaying.start();
				  startRepeatingTask();
				  if (BuildConfig.DEBUG) Log.d("TAG_player", "Start Playing");
			  } else{
				  currentPlaying.pause();
				  stopRepeatingTask();
				  if (BuildConfig.DEBUG) Log.d("TAG_player", "Paused");
			  }
		  }

		  // MEDIA_STATUS_PLAYING only if the player plays after the toggle; no current player gives
		  // MEDIA_STATUS_PAUSED.
		  return (currentPlaying != null && currentPlaying.isPlaying()) ? MEDIA_STATUS_PLAYING : MEDIA_STATUS_PAUSED;
	  }

	  //return null if no preparing/playing media player for current url
	  MyMediaPlayer findPreparingPlayer(String url)
	  {
		  // Matches BUFFERING or PLAYING, and the lowest slot wins.
		  MyMediaPlayer mp=null;
		  for(int indx = 0; indx < NUMBER_OF_MEDIA_PLAYERS; indx++)
		  {
			  if (mediaPlayer[indx].status == MyMediaPlayer.PLAYER_STATUS_BUFFERING
					  || mediaPlayer[indx].status == MyMediaPlayer.PLAYER_STATUS_PLAYING)
			  {
				  if (mediaPlayer[indx].url != null && mediaPlayer[indx].url.equals(url)){
					  mp = mediaPlayer[indx];
					  break;
				  }		        	
			  }
		  }

		  return mp;
	  }

	  //return null if no ready/playing media player for current url
	  MyMediaPlayer findReadyPlayer(String url)
	  {
		  MyMediaPlayer mp = null;
		  for(int indx = 0; indx < NUMBER_OF_MEDIA_PLAYERS; indx++)
		  {
			  if (mediaPlayer[indx].status == MyMediaPlayer.PLAYER_STATUS_READY
					  ||mediaPlayer[indx].status == MyMediaPlayer.PLAYER_STATUS_PLAYING)
			  {
				  if (mediaPlayer[indx].url != null && mediaPlayer[indx].url.equals(url)){
					  mp = mediaPlayer[indx];
					  break;
				  }		        	
			  }
		  }

		  return mp;
	  }

	  //returns MEDIA_STATUS_PAUSED, MEDIA_STATUS_PLAYING or MEDIA_STATUS_BUFFERING
	  public int play(TelaweInfo info)
	  {
		  int state = MEDIA_STATUS_PAUSED;

		  if (info.newAyah )
		  {
			  String Url = buildFullUrl(info);
			  NumberOfPlayed=0;
			  NumberOfPrepared = 0;
			  MyMediaPlayer mp;
			  curTelawe = new TelaweInfo(info);
			  // An already prepared player starts at once, and the freed buffering capacity then
			  // goes to one queued download.
			  if ((mp = findReadyPlayer(Url)) != null)
			  {
				  if (BuildConfig.DEBUG) Log.d("TAG_player", "it's already perpared, just play" + Url);
				  mp.start();
				  startRepeatingTask();
				  mp.status = MyMediaPlayer.PLAYER_STATUS_PLAYING;
				  currentPlaying = mp;

				  downloadNextAssigned();

				  state = MEDIA_STATUS_PLAYING;
			  }

			  else if ( (mp = findPreparingPlayer(Url)) != null)
			  {
				  if (BuildConfig.DEBUG) Log.d("TAG_player", "it's downlading from prepare..just wait " + Url);
				  // The player is still buffering; onPrepared will start it because it is
				  // currentPlaying and NumberOfPrepared is 0.
				  currentPlaying = mp;

				  state = MEDIA_STATUS_BUFFERING;
			  }

			  else
			  {
				  if (BuildConfig.DEBUG) Log.d("TAG_player", "not prepared, Start downloading" + Url);
				  // forcePlay guarantees a slot, at the cost of dropping every other player's
				  // work.
				  mp = getAvailablePlayer(true, true);
				  currentPlaying = mp;
				  prepareDownload(mp, Url, true);

				  state = MEDIA_STATUS_BUFFERING;
			  }
		  }
		  else
		  {
			  state = togglePlay();
		  }

		  return state;
	  }

	  /**
	   * Only queues the URL; downloading waits until downloadNextAssigned runs after a main player
	   * starts.
	   */
	  public void prepare(TelaweInfo info)
	  {
		  String Url = buildFullUrl(info);

		  if (BuildConfig.DEBUG) Log.d("TAG_player", "Prepare Ayah for downloading in future" + Url);

		  MyMediaPlayer mp;
		  mp = getAvailablePlayer(false, true);
		  prepareDownload(mp, Url, false);
	  }

	  public void pause(boolean fullRelease)
	  {
		  if (currentPlaying != null && currentPlaying.isPlaying())
		  {
			  currentPlaying.pause();		    	
			  stopRepeatingTask();
			  // Frees the slot but keeps its url. This happens only if the player was actually
			  // playing.
			  if (fullRelease)
			  {
				  currentPlaying.status = MyMediaPlayer.PLAYER_STATUS_FREE;
				  currentPlaying = null;
			  }
		  }

		  if (BuildConfig.DEBUG) Log.d("TAG_player", "Pause");

	  }

	  /**
	   * After this the pool's players are unusable, and no path here creates new ones except
	   * onError.
	   */
	  public void release()
	  {
		  stopRepeatingTask();
		  for(int indx = 0; indx < NUMBER_OF_MEDIA_PLAYERS; indx++)
		  {
			  mediaPlayer[indx].release();
		  }

		  if (BuildConfig.DEBUG) Log.d("TAG_player", "Released");
	  }

	  /**
	   * Starts at most one queued player, the lowest ASSIGNED slot, so only one extra download
	   * runs at a time.
	   */
	  void downloadNextAssigned()
	  {
		  for (int indx = 0; indx < NUMBER_OF_MEDIA_PLAYERS; indx++)
		  {
			  if (mediaPlayer[indx].status == MyMediaPlayer.PLAYER_STATUS_ASSIGNED)
			  {
				  mediaPlayer[indx].prepareAsync();
				  mediaPlayer[indx].status = MyMediaPlayer.PLAYER_STATUS_BUFFERING;

				  if (BuildConfig.DEBUG) Log.d("TAG_player", "start download secondary" + mediaPlayer[indx].url);
				  break;
			  }
		  }
	  }

	  @Override
	  public void onPrepared(MediaPlayer mp) {
		  MyMediaPlayer myMp = (MyMediaPlayer)mp;
		  // Only the first preparation of the run's current player counts as the main one; any
		  // other finished preparation becomes a READY secondary.
		  if (myMp == currentPlaying && NumberOfPrepared == 0)
		  {
			  if (BuildConfig.DEBUG) Log.d("TAG_player", "main player ready" + myMp.url + "prepared");

			  myMp.status = MyMediaPlayer.PLAYER_STATUS_PLAYING;
			  currentPlaying = myMp;


			  user.onPlayReady();
			  // Start playing!
			  currentPlaying.start();
			  startRepeatingTask();
			  downloadNextAssigned();


			  NumberOfPrepared++;

			  // ayahId is raised only to build the next URL and restored afterwards, so curTelawe
			  // still names the playing ayah. For example, ayahId 4 builds the URL ending in 006.
			  if (NumberOfPrepared < curTelawe.NumberOfAyahs)
			  {
				  curTelawe.ayahId++;

				  String Url = buildFullUrl(curTelawe);

				  if (BuildConfig.DEBUG) Log.d("TAG_player", "Prepare next Ayah for downloading in future" + Url);

				  MyMediaPlayer newMp;
				  newMp = getAvailablePlayer(false, true);
				  prepareDownload(newMp, Url, true);
				  NumberOfPrepared++;

				  curTelawe.ayahId--;
			  }
		  }
		  else
		  {
			  // findReadyPlayer will find this player when play reaches its URL.
			  myMp.status = MyMediaPlayer.PLAYER_STATUS_READY;
			  if (BuildConfig.DEBUG) Log.d("TAG_player", "secondary player ready" + myMp.url + "prepared but will not play");
		  }
	  }




	  /**
	   * Runs the task at once; each run then reposts itself.
	   */
	  void startRepeatingTask()
	  {
		  if (cutAyahEnd)
			  m_handlerTask.run(); 
	  }

	  void stopRepeatingTask()
	  {
		  if (cutAyahEnd)
			  m_handler.removeCallbacks(m_handlerTask);
	  }

	  public boolean onError(MediaPlayer mediaplayer, int what, int extra)
	  {

		  // Returning true marks the error as handled, so the completion listener is not called.
		  if(what == MediaPlayer.MEDIA_ERROR_SERVER_DIED)
		  {
			  mediaplayer.release();
			  // A released player can't be reset, so its slot gets a new one.
			  for (int indx = 0; indx < NUMBER_OF_MEDIA_PLAYERS; indx++)
			  {
				  if (mediaPlayer[indx] == mediaplayer)
				  {
					  mediaPlayer[indx] = new MyMediaPlayer();
					  mediaPlayer[indx].setOnCompletionListener(this);
					  mediaPlayer[indx].setOnErrorListener(this);
				  }
			  }
			  currentPlaying = null;
			  if (BuildConfig.DEBUG) Log.d("TAG_player", "server-Died");	

		  }
		  else 
		  {
			  // The player keeps its status here; the user decides what to do.
			  this.user.onPlayError(what, extra);
			  if (BuildConfig.DEBUG) Log.d("TAG_player", "Connection Error");
		  }

		  return true;   
	  }



	  /**
	   * Called by the player at its end, or by the polling task when it cuts an ayah.
	   */
	  @Override
	  public void onCompletion(MediaPlayer mp) {
		  if (BuildConfig.DEBUG) Log.d("TAG_player", "complete Ayah");
		  stopRepeatingTask();
		  NumberOfPlayed++;

		  if (getNext(curTelawe))
		  {
			  // The slot is freed before play so getAvailablePlayer can reuse it, and play then
			  // looks for a player already holding the next URL.
			  currentPlaying.status = MyMediaPlayer.PLAYER_STATUS_FREE;
			  currentPlaying.url = null;
			  currentPlaying = null;
			  this.play(curTelawe);
		  }
		  else
		  {
			  if (BuildConfig.DEBUG) Log.d("TAG_player", "complete Playing");

			  // currentPlaying can be null here, for example after invalidate or a server-died
			  // error.
			  if (currentPlaying != null){
				  currentPlaying.status = MyMediaPlayer.PLAYER_STATUS_FREE;
				  currentPlaying.url = null;
			  }
			  this.user.onPlayCompleted();
		  }
	  }

	  }

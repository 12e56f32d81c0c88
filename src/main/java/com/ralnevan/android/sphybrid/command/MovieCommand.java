package com.ralnevan.android.sphybrid.command;

import com.ralnevan.android.d2.AudioController;
import com.ralnevan.android.d2.MovieController;
import com.ralnevan.android.sphybrid.WebGameFrameworkActivity;

import java.util.Map;

/**
 *  Plays a movie and stops BGM while it plays.
 */
public class MovieCommand implements Command, MovieController.MovieCallBack {

	/**
	 * Set on each execute and read later by onMovieClosed, so it holds the activity of the latest
	 * play.
	 */
	private WebGameFrameworkActivity activity;
	
	/**
	 * @see Command#getName()
	 */
	@Override
	public String getName() {
		return "/movie";
	}

	/**
	 * @see Command#execute(WebGameFrameworkActivity, Map<String, String>)
	 */
	@Override
	public void execute(WebGameFrameworkActivity activity, Map<String, String> params) {
		this.activity = activity;
		
		String fileName = params.get("file");
		
		// Without a "file" parameter nothing happens and the music keeps playing.
		if (fileName != null) {
			activity.getGameViewController().getAudioController().stopMusic();
			activity.getGameViewController().getMovieController().play(fileName, this);
		}
	}

	/**
	 *  Called when the movie is closed; resumes or restarts the BGM.
	 */
	@Override
	public void onMovieClosed() {
		AudioController audioController = activity.getGameViewController().getAudioController();
		// Resumes the stopped track when possible, otherwise starts the default music.
		if(audioController.canReplay()) {
			audioController.replayMusic();
		}else {
			audioController.playDefault();
		}
		
	}
	
	
}

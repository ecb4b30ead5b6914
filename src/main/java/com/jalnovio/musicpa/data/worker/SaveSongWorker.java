/*
 * Renders a song to an audio file on a background thread. The constructor picks a .wav or .m4a
 * file from the MIME type. doInBackground calls Song.saveAudioFile with a listener that publishes
 * either an Integer percent or a task-name and step-count Pair. On the UI thread, onProgressUpdate
 * tells the two apart and forwards them to the listener, and onPostExecute reports the result with
 * the file.
 */
package com.jalnovio.musicpa.data.worker;

import android.os.AsyncTask;
import android.util.Pair;

import com.jalnovio.musicpa.data.NoteTrack;
import com.jalnovio.musicpa.data.Song;
import com.jalnovio.musicpa.data.io.AudioFile;
import com.jalnovio.musicpa.sound.Sound;

import java.io.File;

public class SaveSongWorker extends AsyncTask<Song, Object, Boolean>
{
    File mOutputFile;
    String mMimeType = AudioFile.MimeTypeWave;
    Song mSong;
    Sound mSound;
    SaveWorkerListener mListener;
    public interface SaveWorkerListener extends NoteTrack.TrackProcessingListener {
        void onFinished(boolean success, File outputFile, String mimeType);
    }

    public SaveSongWorker(File path, String fileName, String mimeType, Sound sound)
    {
        mMimeType = mimeType;
        mSound = sound;

        // Only these two MIME types set mOutputFile. Any other type leaves it null.
        if (mMimeType.equals(AudioFile.MimeTypeWave)) {
            mOutputFile = new File (path, fileName + ".wav");
        }
        else if (mMimeType.equals(AudioFile.MimeTypeMp4A_LATM)) {
            mOutputFile = new File (path, fileName + ".m4a");
        }
    }

    @Override
    protected Boolean doInBackground(Song... song) {
        mSong = song[0];
        if (mSong.saveAudioFile(mOutputFile, mSound.getSoundEngine(), mMimeType, new NoteTrack.TrackProcessingListener(){
            public void onProgress(int percent) {
                publishProgress(percent);
            }
            public void onNewTask(String taskName, int numSteps){
                Pair<String, Integer> parms = new Pair(taskName, numSteps);
                publishProgress(parms);
            }
        }))
            return true;
        return false;
    }

    public void cancel() {
        // Besides interrupting the task, this raises the song's save flag and the static AudioFile
        // encode flag. Nothing here resets the latter.
        cancel(true);
        if (mSong != null)
            mSong.CancelSave = true;
        AudioFile.CancelEncode = true;
    }

    protected void onProgressUpdate(Object... values) {
        if (mListener != null) {
            // A Pair marks a new task with its step count. Anything else is the Integer percent
            // from onProgress.
            if (values[0] instanceof Pair) {
                Pair<String, Integer> parms = (Pair)values[0];
                mListener.onNewTask(parms.first, parms.second);
            } else {
                mListener.onProgress((int) values[0]);
            }
        }
    }

    protected void onPostExecute(Boolean result) {
        // After cancel, AsyncTask calls onCancelled instead of this, so the listener gets no
        // onFinished.
        if (mListener != null) {
            mListener.onFinished(result, mOutputFile, mMimeType);
        }
    }

    public void setListener(SaveWorkerListener listener)
    {
        mListener = listener;
    }
}

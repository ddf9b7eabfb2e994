package com.mivorio.dev453956.app1042916;

import android.os.AsyncTask;

/**
 * A background lookup of what is known about a track: a live stream's server status or a file's tags.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}

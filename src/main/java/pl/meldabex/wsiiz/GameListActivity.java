/*
 * Lists the games stored in the local database and lets the user start one. On every resume,
 * reloadGames shows the stored games at once. When autoupdate is on, the connection checks pass
 * and cache mode is off, it also sends one backend request. gameCallback then merges the returned
 * games and their stages into the database, deletes stored games and stages the response no longer
 * contains (with their student games), and reloads the list. Tapping a row saves a new StudentGame
 * and opens the start, QR capture or end screen, chosen by the type of its next stage.
 */
package pl.meldabex.wsiiz;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.meldabex.wsiiz.backend.Backend;
import pl.meldabex.wsiiz.data.SQLUtils;
import pl.meldabex.wsiiz.data.entities.Game;
import pl.meldabex.wsiiz.data.entities.GameStage;
import pl.meldabex.wsiiz.data.entities.StudentGame;
import pl.meldabex.wsiiz.singletons.Globals;
import pl.meldabex.wsiiz.singletons.Preferences;
import pl.meldabex.wsiiz.singletons.Utils;

public class GameListActivity extends BaseActivity {
	/**
	 * Replaced as a whole by reloadGames and by the callback; the adapter reads this field on
	 * every call, so it sees the replacement after notifyDataSetChanged.
	 */
	private java.util.List<Game> mGameList;

	private ListView mGameListView;
	private TextView mNoData;
	
	/**
	 * Id returned by the last game request; the callback imports data only from a response
	 * carrying this id.
	 */
	private int mGameRequestId = 0;
	
	private ListViewAdapter mListViewAdapter = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.game_list);

		ViewGroup header = (ViewGroup) findViewById(R.id.header);
		TextView title = (TextView) header.findViewById(R.id.pageTitle);
		title.setText(getString(R.string.GAME_LIST));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		
		mGameList = new ArrayList<Game>();
		mNoData = (TextView) findViewById(R.id.textViewNoData);
		mGameListView = (ListView) findViewById(R.id.gameListView);
		
		mListViewAdapter = new ListViewAdapter();
		mGameListView.setAdapter(mListViewAdapter);
		mGameListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// Row positions index this list directly, because the adapter reads the same list.
				Game game = mGameList.get(position);
				
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				Calendar rightNow = Calendar.getInstance();
				
				StudentGame studentGame = new StudentGame();
				studentGame.setGameId(game.getGameId());
				// A new record starts at last stage id 0, with start and last-activity times both
				// set to now in "yyyy-MM-dd HH:mm" form.
				studentGame.setLastGameStageId(0);
				studentGame.setStartDate(sdf.format(rightNow.getTime()));
				studentGame.setDateOfLastActivity(sdf.format(rightNow.getTime()));
				studentGame.setFinished(false);
				
			    // Saved before getNextGameStage and before the next screen opens, because those
			    // screens load this record through StudentGame.getUnfinishedGame.
			    Globals.getSQLiteHandler(GameListActivity.this, StudentGame.class).save(studentGame);
			    
			    Intent intent = new Intent(GameListActivity.this, GameStartActivity.class);
			    
			    GameStage gs = studentGame.getNextGameStage(GameListActivity.this);
			    // With no next stage nothing is opened and the list stays on screen, although the
			    // new record has already been saved.
			    if (gs != null) {
			    	
					// START opens GameStartActivity, NORMAL opens QR capture, and any other stage
					// type opens GameEndActivity.
					if (gs.getStageType() == GameStage.StageType.START) {
						intent = new Intent(GameListActivity.this, GameStartActivity.class);
					} else if (gs.getStageType() == GameStage.StageType.NORMAL) {
						intent = new Intent(GameListActivity.this, GameQRCodeCaptureActivity.class);
					} else {
						intent = new Intent(GameListActivity.this, GameEndActivity.class);
					}
			    	startActivity(intent);
					
			    	finish();
					overridePendingTransition(0,0);
			    }
			}
		});
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		reloadGames();
	}
	
	
	/**
	 * Holds a row's two text views in the row's tag, so that recycled rows skip findViewById.
	 */
	private class ViewHolder {
		TextView gameTitle;
		TextView gameDate;
	}

	private class ListViewAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public ListViewAdapter() {
			mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount() {
			return mGameList.size();
		}

		@Override
		public Game getItem(int position) {
			return mGameList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is just the position; no stable game id is exposed.
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Game game = getItem(position);
			ViewHolder holder;
			
			// A new row is inflated and given a holder; a recycled row reuses the holder stored in
			// its tag.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.game_list_item, parent, false);
				holder = new ViewHolder();
				holder.gameTitle = (TextView) convertView.findViewById(R.id.gameTitle);
				holder.gameDate = (TextView) convertView.findViewById(R.id.gameDate);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.gameTitle.setText(game.getName());
			// Keeps the first ten characters of each date, so a value beginning "yyyy-MM-dd" shows
			// only that part.
			holder.gameDate.setText(game.getDateFrom().substring(0,10) + " - " + game.getDateTo().substring(0,10));
			
		    // Rows alternate backgrounds: positions 0, 2, 4 get the even selector and 1, 3, 5 the
		    // odd one.
		    if(position%2 == 0) {
		    	convertView.setBackgroundResource(R.drawable.list_even_selector);
		    } else {
		    	convertView.setBackgroundResource(R.drawable.list_odd_selector);
		    }
		    
			return convertView;
		}
	}
	
	/**
	 * Shows the no-data label when the list is empty and hides it otherwise; in both cases the
	 * adapter is told to redraw.
	 */
	private void updateGames() {
		if (mGameList.size() > 0) {
			mNoData.setVisibility(View.GONE);
			mListViewAdapter.notifyDataSetChanged();
		} else {
			mNoData.setVisibility(View.VISIBLE);

			mGameList.clear();
			mListViewAdapter.notifyDataSetChanged();
		}
	}
	
	private void reloadGames() {
		// Stored games are shown first, whether or not a server request follows.
		mGameList = Game.getAllGames(this);
		if (mGameList.size() > 0) {
			// Display data from DB
			updateGames();
		} else {
			// For an empty database the user is warned only when no update is running and
			// autoupdate is off, since otherwise a request may still fill the list.
			if (!Preferences.getUpdateNewsStatus()) {
				// update is not running - alert user

				if (!Preferences.isAutoupdateOn()) {
						Utils.report(this,
								getString(R.string.NO_DATA_TITLE),
								getString(R.string.NO_DATA_MESSAGE));
				}
			}
		}
		
		// If WiFi is required but off, or there is no connection, the user is told why unless
		// cache mode is on; otherwise a request is sent only outside cache mode.
		if (Preferences.isAutoupdateOn()) {

			if (Preferences.getWiFiREstrictions() && !Utils.isWiFiEnabled(this)) {
				if (!Preferences.isCacheMode()) {
					
					Utils.reportNoInternetConnection(this,
							getString(R.string.AUTOUPDATE_WIFI_PTERMISSIONS),
							getString(R.string.AUTOUPDATE_WIFI_HELP));
				}
			} else if (!Utils.isOnline(this)){
				if (!Preferences.isCacheMode()) {
					Utils.reportNoInternetConnection(this,
							getString(R.string.AUTOUPDATE_WIFI_PTERMISSIONS),
							getString(R.string.AUTOUPDATE_WIFI_CONNECTION_HELP));
				}
			} else{
				// not in cache mode - load games
				if (!Preferences.isCacheMode()) {
					JSONObject args;
					try {
						args = new JSONObject();
						// The request body is {"get_gry": true}; the returned id is kept so the
						// callback can match its response.
						args.put("get_gry", true);
						mGameRequestId = Globals.getBackend().invokerRequest(args, gameCallback);
						// Stays visible until gameCallback hides it.
						mActivityIndicator.setVisibility(View.VISIBLE);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}



	/**
	 * Receives backend responses; the list is refreshed from the database at the end unless the
	 * early error return is taken.
	 */
	private Backend.Callback gameCallback = new Backend.Callback() {
		@Override
		public void run(final int requestid, JSONObject result) {
			// Hidden for every response, including ones whose id does not match.
			mActivityIndicator.setVisibility(View.GONE);
			
			if (requestid == mGameRequestId) {
				try {
					// An "httperror" status reports the server as not responding and returns
					// early, so the list is not reloaded.
					if (!result.isNull("Status") && result.getString("Status").equals("httperror")) {
						Utils.report(GameListActivity.this, GameListActivity.this.getString(R.string.SERVER_NOT_RESPONDING));
						return;
					} else if (!result.isNull("gry")){
					
						JSONArray arr = result.getJSONArray("gry");
						
						// Collects quoted ids for a NOT IN clause; for ids 3 and 7 it becomes
						// "'3', '7'".
						String listOfGamesIds = "";
						
						for(int i=0;i<arr.length();i++){
							JSONObject jGame = arr.getJSONObject(i); 
							
							Game serverGame = new Game(jGame);
							Game gameToSave = serverGame;
		
							if (i == 0) {
								listOfGamesIds += "'" + String.valueOf(serverGame.getGameId()) + "'";
							} else {
								listOfGamesIds += ", '" + String.valueOf(serverGame.getGameId()) + "'";
							}
									
			        		// If the game is already stored, the stored object takes the server
			        		// values through copyFrom and is saved in place of the new one.
			        		Game localGame = SQLUtils.getGame(GameListActivity.this, serverGame.getGameId());
			        		
			        		if (localGame != null) {
			        			localGame.copyFrom(serverGame);
			        			gameToSave = localGame;
			        		}
							
				        	// Stages are processed only if saving the game returned true.
				        	if (Globals.getSQLiteHandler(GameListActivity.this, Game.class).save(gameToSave)) {
				        		if (!jGame.isNull("Etapy")) {
				        			
				    				JSONArray stages = jGame.getJSONArray("Etapy");
				                    
				    				String listOfGameStagesIds = "";
				                    for (int s = 0; s < stages.length(); s++){
				                    	// Each stage is built with the id of the game it belongs
				                    	// to.
				                    	GameStage serverGameStage = new GameStage(stages.getJSONObject(s), serverGame.getGameId());
				                    
										if (s == 0) {
											listOfGameStagesIds += "'" + String.valueOf(serverGameStage.getStageId()) + "'";
										} else {
											listOfGameStagesIds += ", '" + String.valueOf(serverGameStage.getStageId()) + "'";
										}
				                    	
				                		GameStage localGameStage = SQLUtils.getGameStage(GameListActivity.this, serverGameStage.getStageId());
				                		GameStage gameStageToSave = serverGameStage;
				                		
				                		if (localGameStage != null) {
				                			localGameStage.copyFrom(serverGameStage);
				                			gameStageToSave = localGameStage;
				                		}
				                		
				        	        	Globals.getSQLiteHandler(GameListActivity.this, GameStage.class).save(gameStageToSave);
				                    }
				                    
									// remove non existing game stages for existing local games
									if (!listOfGameStagesIds.equals("")) {
										Globals.getSQLiteHandler(GameListActivity.this, GameStage.class).delete(
								        		"StageId NOT IN ( " + listOfGameStagesIds + " ) AND GameId = ? ",
								        		new String[] {String.valueOf(gameToSave.getGameId())});
									}
				        		}
				        	} 
						}			
						
						// remove non existing games
						if (!listOfGamesIds.equals("")) {
							// Loads the games about to be removed first, so their stages and
							// student games can be deleted by GameId before the games themselves.
							List<Object> removedGameItems = Globals.getSQLiteHandler(GameListActivity.this, Game.class).load(
					        		"GameId NOT IN ( " + listOfGamesIds + " )  ",
					                null,
					                null,
					                null,
					                null
					        );	
							
							for (int i=0; i<removedGameItems.size(); i++) {
								Game g = (Game) removedGameItems.get(i);
								
								// remove game stages for game
								Globals.getSQLiteHandler(GameListActivity.this, GameStage.class).delete(
						        		"GameId = ? ",
						        		new String[] {String.valueOf(g.getGameId())});
								
								// remove student games for game
								Globals.getSQLiteHandler(GameListActivity.this, StudentGame.class).delete(
						        		"GameId = ? ",
						        		new String[] {String.valueOf(g.getGameId())});
								
							}
							// remove games
							Globals.getSQLiteHandler(GameListActivity.this, Game.class).delete(
					        		"GameId NOT IN ( " + listOfGamesIds + " )  ",
					        		null);
						}
					} else {
						// Reached when the response has no "gry" array; only an "httperror" status
						// is reported.
						if (!result.isNull("Status") && result.getString("Status").equals("httperror")) {
							Utils.report(GameListActivity.this, GameListActivity.this.getString(R.string.SERVER_NOT_RESPONDING));
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
			
			// Reloads from the database after any response, matching or not, so the view reflects
			// what was saved.
			mGameList.clear();
			mGameList = Game.getAllGames(GameListActivity.this);
			updateGames();
		}
	};
}

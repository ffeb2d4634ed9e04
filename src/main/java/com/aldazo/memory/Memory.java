/*
 * Runs a pair-matching memory game on a 6 by 6 grid of image views and keeps a best score in
 * shared preferences. The start button rebuilds the board with shuffled pairs of picture ids and
 * shows every card face down. Tapping a card back goes through Card.Open. The board's other_open
 * and two_opened fields are shared by Card and MemRunnable: the first open card waits in
 * other_open, and the second blocks further opens and schedules MemRunnable, which after 1.5
 * seconds either removes the pair or turns both cards back. Once no card remains, a score is
 * computed, compared with the stored best and shown with the start button.
 */
package com.aldazo.memory;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class Memory extends Activity {

    /**
     * Shuffles in place from the last index down to 1, swapping each slot with a random index in
     * 0..i, so a slot is final once passed.
     */
    static void shuffleArray(int[] ar)
    {
      Random rnd = new Random();
      for (int i = ar.length - 1; i > 0; i--)
      {
        int index = rnd.nextInt(i + 1);
        int a        = ar[index];
        ar[index]    = ar[i];
        ar[i]        = a;
      }
    }
    
    /**
     * One grid cell. Its icon_id matches exactly one other card, exists becomes false once its
     * pair is matched, and open marks it face up. c_icon is the back and o_icon the face, and they
     * share lp so they overlap.
     */
    class Card {
    	int icon_id;
    	boolean exists;
    	boolean open;
    	ImageView o_icon;
    	ImageView c_icon;

    	FrameLayout.LayoutParams lp;
    	Card(int id_p)
    	{
    		icon_id = id_p;
    		exists = true;
    		open = false;
    	}
    	
    	void Open()
    	{
    		// Ignores taps on matched or already open cards, and any tap while a pair is waiting
    		// to be checked, so at most two unmatched cards are face up.
    		if( exists && (open == false) && (mboard.two_opened == false) )
    		{
    			open = true;
    			c_icon.setVisibility(View.INVISIBLE);
    			o_icon.setVisibility(View.VISIBLE);
        		// The first card of a pair is only remembered. The second locks the board and
        		// delays the comparison by 1500 ms, so both faces stay visible until then.
        		if( mboard.other_open == null )
        			mboard.other_open = this;
        		else
        		{
        			mboard.two_opened = true;
        			Handler handler = new Handler();
        			handler.postDelayed(new MemRunnable(this), 1500);
        			
        		}
    		}
    	}
    	void DoubleOpen()
    	{
    	}
    }
    
    /**
     * Settles the pair made of other_open and rc. Both faces are hidden first. On a match the
     * backs were already hidden by Open, so both cells go blank and the end of the game is
     * checked. On a mismatch the miss count rises and both backs return.
     */
    class MemRunnable implements Runnable {
    	Card rc;
    	MemRunnable( Card rc_p)
    	{
    		rc = rc_p;
    	}
    	public void run() {
        	mboard.other_open.o_icon.setVisibility(View.INVISIBLE);
        	rc.o_icon.setVisibility(View.INVISIBLE);
    		if( mboard.other_open.icon_id == rc.icon_id )
    		{
    			mboard.other_open.exists = false;
    			rc.exists = false;
    			mboard.checkIfEmptyAndTerminate();
    		}
    		else
    		{
    			mboard.missed_pairs++;
    			rc.open = false;
    			mboard.other_open.open = false;
    	    	mboard.other_open.c_icon.setVisibility(View.VISIBLE);
    	    	rc.c_icon.setVisibility(View.VISIBLE);
    		}
			// Clearing the shared state in both cases lets Card.Open start the next pair.
			mboard.other_open = null;
			mboard.two_opened = false;
    	}
    };

    /**
     * Holds the card grid, the view-to-card maps read by the click handlers, the round's start
     * time and miss count, and the pair state used by Card and MemRunnable.
     */
    class Board {
        long missed_pairs;
        long start_time;

        FrameLayout mlayout;
        int x;
        int y;
        Map open_map = new HashMap();
        Map close_map = new HashMap();
        Memory mem;

        int icons_num;
        boolean two_opened;
        Card other_open;
        Card c[][];
        Board(Memory mem_p, FrameLayout mlayout_p) {
            mlayout = mlayout_p;
            x = s_num_x;
            y = s_num_y;
            mem = mem_p;
            icons_num = icons_num_max;
            two_opened = false;
            other_open = null;
        }

        /**
         * Fills ids 0..icons_num-1 twice each and shuffles them. With 18 ids this gives 36
         * entries, one per cell of the 6 by 6 grid, so x*y must equal 2*icons_num.
         */
        void reCreateBoard() {
        	other_open = null;
        	start_time = System.currentTimeMillis();
        	missed_pairs = 0;
        	int ids_array[] = new int[icons_num*2];
    		int i, j;
    		for( i = 0; i < icons_num; i++ )
    		{
    			ids_array[i] = i;
    			ids_array[icons_num + i] = i;
    		}
    		shuffleArray(ids_array);
            Card old[][] = c;
            // The maps keep only the cards of this round.
            close_map.clear();
            open_map.clear();
            c = new Card[x][y];
            for( i = 0; i < x; i++ )
            {
        		for( j = 0; j < y; j++ )
        		{
        			// With x and y both 6, x*i+j takes each value 0..35 once as i and j cover the
        			// grid.
        			c[i][j] = new Card(ids_array[x*i+j]);
        			// Each cell gets a width/x by height/y slot. In a 600 pixel wide layout with x
        			// of 6, column 2 starts at 200 and is 100 wide.
        			c[i][j].lp = new FrameLayout.LayoutParams(mlayout.getWidth()/x, mlayout.getHeight()/y);
                	c[i][j].lp.leftMargin = mlayout.getWidth()*i/x;
                	c[i][j].lp.topMargin = mlayout.getHeight()*j/y;
               		// Views left over from a previous round leave the layout before the new ones come.
               		if( old != null )
               			mlayout.removeView(old[i][j].c_icon);
                	c[i][j].c_icon = new ImageView(mem);                    		
                	c[i][j].c_icon.setLayoutParams(c[i][j].lp);
                	c[i][j].c_icon.setScaleType(ImageView.ScaleType.FIT_XY);
                	c[i][j].c_icon.setImageResource(R.drawable.c);
                	c[i][j].c_icon.setVisibility(View.INVISIBLE);
                	close_map.put(c[i][j].c_icon, c[i][j]);
                	c[i][j].c_icon.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                        	Card rc = (Card)close_map.get(v);
                        	rc.Open();
                        }
                	});

                	// The back is added before the face, so in the FrameLayout the face draws
                	// above it in the same slot.
                	mlayout.addView(c[i][j].c_icon);
                	
               		if( old != null )
               			mlayout.removeView(old[i][j].o_icon);
                	c[i][j].o_icon = new ImageView(mem);                    		
                	c[i][j].o_icon.setLayoutParams(c[i][j].lp);
                	c[i][j].o_icon.setScaleType(ImageView.ScaleType.FIT_XY);
                	// Face images are looked up by name at runtime, so icon 7 loads the drawable
                	// named p07 from this package.
                	String uri = String.format("drawable/p%02d", c[i][j].icon_id);
                	c[i][j].o_icon.setImageResource(getResources().getIdentifier(uri, null, getPackageName()));
                	c[i][j].o_icon.setVisibility(View.INVISIBLE);
                	open_map.put(c[i][j].o_icon, c[i][j]);
                	c[i][j].o_icon.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                        	Card rc = (Card)open_map.get(v);
                        	rc.DoubleOpen();
                        }
                	});

                	mlayout.addView(c[i][j].o_icon);
        		}
            }
            // Resets pair tracking so the first tap of the new round starts a fresh pair.
            two_opened = false;
            other_open = null;
        }

        /**
         * Turns every card face down and unopened. It leaves exists unchanged and so relies on the
         * fresh cards from reCreateBoard.
         */
        void closeAll() {
    		for( int i = 0; i < x; i++ )
    		{
        		for( int j = 0; j < y; j++ )
        		{
                	c[i][j].o_icon.setVisibility(View.INVISIBLE);
                	c[i][j].c_icon.setVisibility(View.VISIBLE);
                	c[i][j].open = false;
                }
            }
        }
    	/**
    	 * True once every card is matched, since exists only becomes false when a pair matches.
    	 */
    	boolean checkIfEmpty(  ) {
    		for( int i = 0; i < x; i++ )
    			for( int j = 0; j < y; j++ )
    				if( c[i][j].exists == true )
    					return false;
			return true;
    	}
   	 	void checkIfEmptyAndTerminate() {
       		if( checkIfEmpty() )
    		{
        		long end_time = System.currentTimeMillis();
        		long difference = end_time - start_time;
				// The score falls as time and misses grow, and each miss weighs as much as one
				// second. For example, 60000 ms with 10 misses gives 100000000/70000 = 1428.
				long score = 100000000l/(difference+1000l*missed_pairs);
				SharedPreferences settings = mem.getSharedPreferences("myPrefs", MODE_PRIVATE);
				long old_score = settings.getLong("high_score", 0);
				if( score > old_score )
				{
					// commit writes synchronously, so the new best is stored before the message is
					// shown.
					settings.edit().putLong("high_score", score).commit();
					highScore.setText("New high score !");
					myScore.setText("Your score: " + score);
				}
				else
				{
					highScore.setText("High score: " + old_score);
					myScore.setText("Your score: " + score);
				}
				highScore.setVisibility(View.VISIBLE);
				myScore.setVisibility(View.VISIBLE);
        		completed.setVisibility(View.VISIBLE);
        		startButton.setVisibility(View.VISIBLE);
        		
    		}
        }
    }
    
    
    Board mboard;
    TextView completed;
    Button startButton;
    TextView highScore;
    TextView myScore;
    /**
     * The grid size and the number of distinct pictures: 6 by 6 cells hold 36 cards, two of each
     * of the 18 pictures.
     */
    int s_num_x = 6;
    int s_num_y = 6;
    int icons_num_max = 18;

    private View mContentView;
    /**
     * Starts a round: rebuild the board, show all backs, then hide the result texts and the button
     * itself until the board is cleared.
     */
    private final View.OnClickListener mStartClickListener = new View.OnClickListener() {
        public void onClick(View view) {
        	mboard.reCreateBoard();                                
        	mboard.closeAll();
        	highScore.setVisibility(View.INVISIBLE);
        	myScore.setVisibility(View.INVISIBLE);
        	completed.setVisibility(View.INVISIBLE);
        	startButton.setVisibility(View.INVISIBLE);
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_memory);

        final FrameLayout mainLayout = findViewById(R.id.drawLayout);
    	// The board copies the grid size and icon count here, so later changes to s_num_x, s_num_y
    	// or icons_num_max do not reach it.
    	mboard = new Board(this, mainLayout);                               
        startButton = findViewById(R.id.start_button);
        startButton.setOnClickListener(mStartClickListener);
        completed = findViewById(R.id.completed);
        myScore = findViewById(R.id.myScore);
        highScore = findViewById(R.id.highScore);
		// Shows the stored best score before any round is played, or 0 if nothing has been saved
		// yet.
		SharedPreferences settings = getSharedPreferences("myPrefs", MODE_PRIVATE);
		long old_score = settings.getLong("high_score", 0);
		highScore.setText("High score: " + old_score);
		
		AdView mAdView = findViewById(R.id.adView);
	    AdRequest adRequest = new AdRequest.Builder().build();
	    mAdView.loadAd(adRequest);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }
}

/*
 * Draws the installer screens and turns touches into button actions, both chosen by the owning
 * GameInstaller's mState. loadSolsatraLogo and loadMenu load the sprites and sounds that drawing
 * needs. updateMenu hit-tests the touch and sets the highlight flags, and drawBackGround reads
 * those flags to pick frame 9 over frame 8 for a highlighted button. repaint posts a message so
 * that invalidate runs through the handler, and onDraw then lays out the screen for the current
 * state. All layout uses the static mWidth and mHeight set in onSizeChanged.
 */
package com.solsatra.android.GAND.GloftMCHP;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.solsatra.android.GAND.GloftMCHP.Billing.GLDebug;

import java.util.Vector;

public class InstallerView extends View
{
	private ASprite m_solsatra_logo,m_interface_menu,m_font_menu;
    public GameInstaller mContext;
    private Paint mPaint;
    public boolean isYesButtonHighlighted	= false;
    public boolean isNoButtonHighlighted	= false;
    public boolean isCancelButtonHighlighted= false;
    int m_PrevFillLevel;
    /**
     * Reused by drawLoadingBar to receive a frame rectangle, where index 2 is read as the width
     * and index 3 as the height.
     */
    int[] rect = new int[4];
    int mMaxStep;
    int mStep;
    Vector<String> mLog = new Vector<String>();
    String mTask = "";

    // invalidates the view on the UI thread
    final Handler handler = new Handler()
    {
    	@Override
    	public void handleMessage(Message msg)
    	{
    		invalidate();
    	}
    };

    /**
     * The Paint is shared by every sprite draw call in this view.
     */
    public InstallerView(GameInstaller context) {
        super(context);
        mContext = context;
        setFocusable(true);
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setTextSize(5);


        // create the typeface
        mPaint.setTypeface(Typeface.SERIF);

        // Starts the loading bar's fill memory at zero, so the first drawLoadingBar call sets it.
        m_PrevFillLevel = 0;
    }

    public void loadSolsatraLogo()
    {
    	m_solsatra_logo = new ASprite(this);
    	m_solsatra_logo.Load(R.raw.solsatra_logo);
    }

    /**
     * Loads one resource group per step and returns true only for step 100; steps 0 to 2 load and
     * return false, and any other step does nothing and returns false. Steps 0 and 1 must have run
     * before updateMenu or onDraw use the interface and font sprites, since both dereference them.
     */
    public boolean loadMenu(int step)
	{
        switch(step)
        {
        case 0:
        	m_interface_menu = new ASprite(this);
        	m_interface_menu.Load(R.raw.interface_menu);
        	break;
        case 1:
        	m_font_menu = new ASprite(this);
        	m_font_menu.Load(R.raw.font_menu);
        	break;
        case 2:
        	// Sets up three sound slots: sounds 1 and 2 are the button clicks used in updateMenu,
        	// and music 0 is played on focus gain.
        	GLMediaPlayer.initInstallerMediaPlayer(3);
        	GLMediaPlayer.loadInstallerSound(1, mContext);
        	GLMediaPlayer.loadInstallerSound(2, mContext);
        	GLMediaPlayer.loadInstallerMusic(0, mContext);
        	break;
        case 100:
        	return true;
        }
        return false;
    }

	/**
	 * Static, so the size from the last onSizeChanged is shared by all instances.
	 */
	public static int mWidth;
	public static int mHeight;
    /**
     * Returns an action only when a touch is released over a button. A touch that is only over a
     * button sets its highlight and falls through to NO_ACTION. Frame 8's size is the hit box for
     * every button. Sound 2 plays on confirming actions and sound 1 on declining ones, and
     * cleanTouch is called before each action is returned.
     */
    public int updateMenu()
    {
    	int button_width = m_interface_menu.GetFrameWidth(8);
    	int button_height = m_interface_menu.GetFrameHeight(8);
    	if (mContext.mState == GameInstaller.STATE_PIRACY_ERROR)
    	{
    		// The piracy screen has one button, labelled OK by drawBackGround, sitting 35 px left
    		// of the two-thirds line.
    		if (mContext.isTouchOver(mWidth/3*2-(m_interface_menu.GetFrameWidth(8)>>1)-35, mHeight-70, button_width, button_height))
    		{
    			isYesButtonHighlighted = true;
    			if (mContext.isTouchReleased())
    			{
					GLMediaPlayer.playInstallerSound(2, 0, 1f,mContext);
    				mContext.cleanTouch();
    				return GameInstaller.ACTION_YES;
    			}
    		}
    		else
    		{
    			// Only the yes and no highlights are cleared here, and cancel is left as it was.
    			isYesButtonHighlighted = isNoButtonHighlighted = false;
    		}
    	}
    	else if (mContext.mState == GameInstaller.STATE_WATTING_FOR_WIFI)
    	{
    		// The wait-for-wifi screen has one button, labelled CANCEL when drawn, which is
    		// tracked with the no flag and returns ACTION_CANCEL.
    		if (mContext.isTouchOver(mWidth/3*2-(m_interface_menu.GetFrameWidth(8)>>1)-35-(button_width>>1), mHeight-70-(button_height>>1), button_width, button_height))
    		{
    			isNoButtonHighlighted = true;    			
    			if (mContext.isTouchReleased())
    			{
					GLMediaPlayer.playInstallerSound(1, 0, 1f,mContext);
    				mContext.cleanTouch();
    				return GameInstaller.ACTION_CANCEL;
    			}
    		}
    		else
    		{
    			isYesButtonHighlighted = isNoButtonHighlighted = isCancelButtonHighlighted = false;
    		}
    	}
    	else if (mContext.mState == GameInstaller.STATE_NO_WIFI)
		{
			// Three buttons sit on the thirds of the width, checked left to right so the first
			// matching box wins. For example, with mWidth 900 and a 100 px frame, the hit boxes
			// start at x 200 (WIFI, ACTION_YES), 465 (S_3G, ACTION_NO) and 730 (CANCEL,
			// ACTION_CANCEL).
			if (mContext.isTouchOver(mWidth/3-(m_interface_menu.GetFrameWidth(8)>>1)-(button_width>>1), mHeight-70-(button_height>>1), button_width, button_height))
			{
				isYesButtonHighlighted = true;    			
				if (mContext.isTouchReleased())
				{
					GLMediaPlayer.playInstallerSound(2, 0, 1f,mContext);
					mContext.cleanTouch();
					GLDebug.debugMessage(GLDebug.LOG_WARN, "updateMenu", "ACTION_YES");
					return GameInstaller.ACTION_YES;
				}
			}
			else if (mContext.isTouchOver(mWidth/3*2-(m_interface_menu.GetFrameWidth(8)>>1)-35-(button_width>>1), mHeight-70-(button_height>>1), button_width, button_height))
			{
				isNoButtonHighlighted = true;
				if (mContext.isTouchReleased())
				{
					GLMediaPlayer.playInstallerSound(1, 0, 1f,mContext);
					mContext.cleanTouch();
					GLDebug.debugMessage(GLDebug.LOG_WARN, "updateMenu", "ACTION_NO");

					return GameInstaller.ACTION_NO;
				}
			}
			else if (mContext.isTouchOver(mWidth/3*3-(m_interface_menu.GetFrameWidth(8)>>1)-70-(button_width>>1), mHeight-70-(button_height>>1), button_width, button_height))
			{
				isCancelButtonHighlighted = true;
				if (mContext.isTouchReleased())
				{
					GLMediaPlayer.playInstallerSound(1, 0, 1f,mContext);
					mContext.cleanTouch();
					GLDebug.debugMessage(GLDebug.LOG_WARN, "updateMenu", "ACTION_CANCEL");
					return GameInstaller.ACTION_CANCEL;
				}
			}
			else
			{
				isYesButtonHighlighted = isNoButtonHighlighted = isCancelButtonHighlighted = false;
			}
		}
    	else
    	{
    		// The default screen has two buttons 120 px either side of centre. With mWidth 800 and
    		// a 100 px frame, the yes box starts at x 230 and the no box at x 470.
    		if (mContext.isTouchOver((mWidth>>1)-120-(button_width>>1), mHeight-70-(button_height>>1), button_width, button_height))
    		{
    			isYesButtonHighlighted = true;    			
    			if (mContext.isTouchReleased())
    			{
					GLMediaPlayer.playInstallerSound(2, 0, 1f,mContext);
    				mContext.cleanTouch();
					GLDebug.debugMessage(GLDebug.LOG_WARN, "updateMenu", "ACTION_YES");
    				return GameInstaller.ACTION_YES;
    			}
    		}
    		else if (mContext.isTouchOver((mWidth>>1)+120-(button_width>>1), mHeight-70-(button_height>>1), button_width, button_height))
    		{
    			isNoButtonHighlighted = true;    			
    			if (mContext.isTouchReleased())
    			{
					GLMediaPlayer.playInstallerSound(1, 0, 1f,mContext);
    				mContext.cleanTouch();
					GLDebug.debugMessage(GLDebug.LOG_WARN, "updateMenu", "ACTION_NO");
    				return GameInstaller.ACTION_NO;
    			}
    		}
    		else
    		{
    			isYesButtonHighlighted = isNoButtonHighlighted = isCancelButtonHighlighted = false;
    		}
    	}
     	return GameInstaller.NO_ACTION;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
    	// The language and error checks show a black screen, and the logo state shows the logo.
    	// Unlisted states draw nothing.
    	switch (mContext.mState)
    	{
    	case GameInstaller.STATE_SEARCH_WIFI:
    	case GameInstaller.STATE_FIND_WIFI:
    		drawBackGround(canvas, false, true, false);
    		// The title is wrapped to half the screen width before DrawWrap draws it 10 px right
    		// of centre and 50 px above the middle.
    		m_font_menu.WrapText(mContext.mTitleString, mContext.mTitleString.length(), mWidth >> 1);
    		m_font_menu.DrawWrap(canvas, mContext.mTitleString, (mWidth >> 1)+10, (mHeight >> 1)-50, 0, -1, 1, 0, mPaint);
    		m_font_menu.SetSubString(-1,-1);
    		break;
    	case GameInstaller.STATE_NO_WIFI:
    	case GameInstaller.STATE_DOWNLOAD_FILES_QUESTION:
    	case GameInstaller.STATE_ERROR:
    	case GameInstaller.STATE_EXIT_QUESTION:
    	case GameInstaller.STATE_SOLVE_ERROR:
    	case GameInstaller.STATE_NO_DATA_CONNECTION_FOUND:
    	case GameInstaller.STATE_CONFIRM_3G:
    	case GameInstaller.STATE_CONFIRM_WATTING_FOR_WIFI:
    	case GameInstaller.STATE_WATTING_FOR_WIFI:
    		// Only this group of states gets buttons, so only these screens match the hit boxes in
    		// updateMenu.
    		drawBackGround(canvas, false, true, true);
    		m_font_menu.WrapText(mContext.mTitleString, mContext.mTitleString.length(), mWidth >> 1);
    		m_font_menu.DrawWrap(canvas, mContext.mTitleString, (mWidth >> 1)+10, (mHeight >> 1)-50, 0, -1, 1, 0, mPaint);
    		m_font_menu.SetSubString(-1,-1);
    		break;
    	case GameInstaller.STATE_SOLSATRA_LOGO:
    		canvas.drawColor(Color.BLACK);
    		// The logo may not be loaded yet, so the frame is skipped until loadSolsatraLogo has
    		// run.
    		if (m_solsatra_logo!=null)
    			m_solsatra_logo.PaintFrame(canvas, 0, mWidth>>1, mHeight>>1, 0, 0, 0, mPaint);
    		break;
    	case GameInstaller.STATE_LANGUAGE_SELECTION:
    	case GameInstaller.STATE_CHECK_ERRORS:
    		canvas.drawColor(Color.BLACK);
    		break;
    	case GameInstaller.STATE_DOWNLOAD_FILES:
    	{
    		drawBackGround(canvas, false, true, false);
    		m_font_menu.WrapText(mContext.mTitleString, mContext.mTitleString.length(), mWidth >> 1);
    		m_font_menu.DrawWrap(canvas, mContext.mTitleString, (mWidth >> 1)+10, (mHeight >> 1)-50, 0, -1, 1, 0, mPaint);
    		m_font_menu.SetSubString(-1,-1);

    		// n stays 0 for any substate not listed, so the string at index 0 is shown then.
    		int n = 0;
    		if (mContext.mSubstate == GameInstaller.SUBSTATE_DOWNLOAD_CREATE_CLIENT)
    			n = mContext.getLangStringIndex(R.string.DOWNLOADING_INITIALIZING);
    		else if (mContext.mSubstate == GameInstaller.SUBSTATE_CHECK_MASTER_FILE)
    			n = mContext.getLangStringIndex(R.string.DOWNLOADING_INITIALIZING);
    		else if (mContext.mSubstate == GameInstaller.SUBSTATE_DOWNLOAD_DOWNLOAD_FILE)
    			n = mContext.getLangStringIndex(R.string.DOWNLOADING_DOWNLOAD_FILES);
    		m_font_menu.DrawString(canvas, GLResLoader.getString(n, mContext), mWidth >> 1, (mHeight >> 1)+20, 3, mPaint);
    		m_font_menu.SetSubString(-1,-1);

    		// Passing currentDownloadFile-1 as the step makes the bar fill to
    		// currentDownloadFile/len of its width.
    		if (mContext.mSubstate == GameInstaller.SUBSTATE_DOWNLOAD_DOWNLOAD_FILE)
        		drawLoadingBar(canvas,mContext.currentDownloadFile-1 ,mContext.len);
    	}
    		break;
    	case GameInstaller.STATE_DOWNLOAD_FILES_SUCCESFUL:
    		drawBackGround(canvas, false, true, false);
    		m_font_menu.WrapText(mContext.mTitleString, mContext.mTitleString.length(), mWidth >> 1);
    		m_font_menu.DrawWrap(canvas, mContext.mTitleString, (mWidth >> 1)+10, (mHeight >> 1)-50, 0, -1, 1, 0, mPaint);
    		m_font_menu.SetSubString(-1,-1);
    		break;
    	}
	}

    /**
     * Paints frame 0 at the origin as the backdrop and frame 7 centred as the message window. It
     * then paints buttons whose labels start as YES, NO and CANCEL and are replaced per state.
     * Button positions match the hit boxes in updateMenu.
     */
    private void drawBackGround(Canvas canvas, boolean downloadComplete, boolean messageWindow, boolean buttons)
    {
    	m_interface_menu.PaintFrame(canvas, 0, 0, 0, 0, 0, 0, mPaint);
		if (messageWindow)
			m_interface_menu.PaintFrame(canvas, 7, mWidth>>1, mHeight>>1, 0, 0, 0, mPaint);
		if (buttons)
		{
			int yesIndex = R.string.YES, noIndex = R.string.NO, leftIndex = R.string.CANCEL;
			
			if (mContext.mState == GameInstaller.STATE_PIRACY_ERROR)
			{
				yesIndex = R.string.OK;
				m_interface_menu.PaintFrame(canvas, isYesButtonHighlighted?9:8, mWidth/3*2-(m_interface_menu.GetFrameWidth(8)>>1)-35, mHeight-70, 0, 0, 0, mPaint);
				m_font_menu.DrawString(canvas, GLResLoader.getString(mContext.getLangStringIndex(yesIndex), mContext), mWidth/3*2-(m_interface_menu.GetFrameWidth(8)>>1)-35, mHeight-70, 3, mPaint);
			}
			else if (mContext.mState == GameInstaller.STATE_WATTING_FOR_WIFI)
			{
				m_interface_menu.PaintFrame(canvas, isNoButtonHighlighted?9:8, mWidth/3*2-(m_interface_menu.GetFrameWidth(8)>>1)-35, mHeight-70, 0, 0, 0, mPaint);
				m_font_menu.DrawString(canvas, GLResLoader.getString(mContext.getLangStringIndex(leftIndex), mContext), mWidth/3*2-(m_interface_menu.GetFrameWidth(8)>>1)-35, mHeight-70, 3, mPaint);
				m_font_menu.SetSubString(-1,-1);
			}
			else if (mContext.mState == GameInstaller.STATE_NO_WIFI)
			{
				// Here leftIndex labels the left button, yesIndex the middle one and noIndex the
				// right one.
				leftIndex = R.string.WIFI;
				yesIndex = R.string.S_3G;
				noIndex = R.string.CANCEL;
				m_interface_menu.PaintFrame(canvas, isYesButtonHighlighted?9:8, mWidth/3-(m_interface_menu.GetFrameWidth(8)>>1), mHeight-70, 0, 0, 0, mPaint);
				m_font_menu.DrawString(canvas, GLResLoader.getString(mContext.getLangStringIndex(leftIndex), mContext), mWidth/3-(m_interface_menu.GetFrameWidth(8)>>1), mHeight-70, 3, mPaint);
				m_font_menu.SetSubString(-1,-1);

				m_interface_menu.PaintFrame(canvas, isNoButtonHighlighted?9:8, mWidth/3*2-(m_interface_menu.GetFrameWidth(8)>>1)-35, mHeight-70, 0, 0, 0, mPaint);
				m_font_menu.DrawString(canvas, GLResLoader.getString(mContext.getLangStringIndex(yesIndex), mContext), mWidth/3*2-(m_interface_menu.GetFrameWidth(8)>>1)-35, mHeight-70, 3, mPaint);
				m_font_menu.SetSubString(-1,-1);

				m_interface_menu.PaintFrame(canvas, isCancelButtonHighlighted?9:8, mWidth/3*3-(m_interface_menu.GetFrameWidth(8)>>1)-70, mHeight-70, 0, 0, 0, mPaint);
				m_font_menu.DrawString(canvas, GLResLoader.getString(mContext.getLangStringIndex(noIndex), mContext), mWidth/3*3-(m_interface_menu.GetFrameWidth(8)>>1)-70, mHeight-70, 3, mPaint);
				m_font_menu.SetSubString(-1,-1);
			}
			else
			{
				// A retry prompt is only offered on the error screens when no external storage is found.
				if ((mContext.mState == GameInstaller.STATE_ERROR || mContext.mState == GameInstaller.STATE_SOLVE_ERROR) && mContext.mStatus == GameInstaller.STATUS_NO_EXTERNAL_STORAGE_FOUND)
				{
					yesIndex = R.string.RETRY;
					noIndex =  R.string.CANCEL;
				}
				else if (mContext.mState == GameInstaller.STATE_CONFIRM_3G) 
				{
					yesIndex = R.string.CONTINUE;
					noIndex = R.string.CANCEL;
				}
				// Labels are drawn 10 px right of their button frame's x.
				m_interface_menu.PaintFrame(canvas, isYesButtonHighlighted?9:8, (mWidth>>1)-120, mHeight-70, 0, 0, 0, mPaint);
				m_font_menu.DrawString(canvas, GLResLoader.getString(mContext.getLangStringIndex(yesIndex), mContext), (mWidth>>1)-120+10, mHeight-70, 3, mPaint);
				m_font_menu.SetSubString(-1,-1);

				m_interface_menu.PaintFrame(canvas, isNoButtonHighlighted?9:8, (mWidth>>1)+120, mHeight-70, 0, 0, 0, mPaint);
				m_font_menu.DrawString(canvas, GLResLoader.getString(mContext.getLangStringIndex(noIndex), mContext), (mWidth>>1)+120+10, mHeight-70, 3, mPaint);
				m_font_menu.SetSubString(-1,-1);
			}
		}
    }
    
    /**
     * Draws frame 1 as the bar's track at a quarter of the width, then draws fill frame 3 shifted
     * left by its unfilled width and clipped to the filled part. max must be non-zero because it
     * divides. For example, with w 240, step 2 and max 6, w_loaded is 3*240/6 = 120. With mWidth
     * 800, x is 199-120 = 79 and the clip is 120 px wide from x 205.
     */
    private void drawLoadingBar(Canvas canvas, int step, int max) 
    {
		m_interface_menu.PaintFrame(canvas, 1, mWidth>>2,(mHeight >> 1)+20+30, 0, 0, 0, mPaint);
        
		m_interface_menu.GetFrameRect(rect, 3, mWidth >> 2, (mHeight >> 1)+20+30, 0, 0, 0); 
		int w = rect[2];
		int h = rect[3];

		// the bar never shrinks below its previous fill level
		int w_loaded = (step+1)*w/max;
		if(w_loaded > m_PrevFillLevel)
		{
			m_PrevFillLevel = w_loaded;
		}else
		{
			w_loaded = m_PrevFillLevel;
		}
		
		int x = (mWidth >> 2) - 1 - (w - w_loaded);
        // The clamp keeps the fill frame from starting right of the track when w_loaded exceeds w.
        if(x>(mWidth >> 2) - 1)
        {
        	x = (mWidth >> 2) - 1;
        }
        ASprite.setClip((mWidth >> 2) + 5,(mHeight >> 1)+20+30, w_loaded, h);
        // overrideClip is false only around this paint, so the clip set just above applies to the
        // fill frame alone.
        ASprite.overrideClip = false;
		m_interface_menu.PaintFrame(canvas, 3, x,(mHeight >> 1)+20+30, 0, 0, 0, mPaint);     
        ASprite.overrideClip = true;
    }

    @Override
	public void onWindowFocusChanged(boolean hasWindowFocus)
    {
    	GLDebug.debugMessage(GLDebug.LOG_WARN, "InstallerView onWindowFocusChanged", "Focus " + hasWindowFocus);

    	// Music resumes on focus except on the black screens and the logo screen.
    	// Losing focus stops every installer sound.
    	if(hasWindowFocus)
		{
			mContext.isPaused = false;
			if(mContext.mState != GameInstaller.STATE_LANGUAGE_SELECTION &&
			   mContext.mState != GameInstaller.STATE_CHECK_ERRORS &&
			   mContext.mState != GameInstaller.STATE_SOLSATRA_LOGO)
				GLMediaPlayer.playInstallerMusic(0, 1f, 1, mContext);
		}
		else
		{
			GLMediaPlayer.stopAllInstallerSounds();
			mContext.isPaused = true;
		}
	}

    @Override
    protected void onSizeChanged (int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);

		// a 562-pixel dimension is treated as 600
		if (h == 562)
			h = 600;
		if (w == 562)
			w = 600;
		// Later layout reads these values, so the 600 px replacement applies to every position
		// computed afterwards.
		mWidth = w; 
		mHeight = h;
		
	}

    /**
     * Lets a caller request a redraw through a message. invalidate then runs on the thread that
     * created the handler.
     */
    public void repaint()
    {
    	Message msg = handler.obtainMessage();
    	handler.sendMessage(msg);
    }

    public void addLog(String info)
    {
    	mLog.add(info);
    }

    public void setCurrentTask(String task)
    {
    	mTask = task;
    }

    public void setProgress(int step, int max)
    {
    	mMaxStep = max;
    	mStep = step;
    }

    /**
     * A release anywhere inside the view counts, because the hit box is the whole mWidth by
     * mHeight area.
     */
    public boolean downloadSucces()
    {
    	if (mContext.isTouchOver(0, 0, mWidth, mHeight))
    	{
    		if (mContext.isTouchReleased())
    			return true;
    	}
    	return false;
    }

    /**
     * mContext becomes null here, so onDraw, updateMenu and downloadSucces must not run
     * afterwards.
     */
    public void freeResources()
    {
    	mContext = null;
    	mPaint = null;
    	freeASprite(m_solsatra_logo);
    	freeASprite(m_interface_menu);
    	freeASprite(m_font_menu);
    }

    public void freeASprite(ASprite sprite)
    {
    	if (sprite != null)
    		sprite.FreeAll();
    }
}

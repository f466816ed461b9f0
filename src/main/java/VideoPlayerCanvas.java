/*
 * Plays the clip /video<sceneRequest>.3gp full screen and then returns to the screen that was
 * shown before. The constructor saves that screen, sets GameState.running to 1 and shows this
 * canvas. The first paint creates and starts the player. Playback ends through the fire key, the
 * right soft key, the end-of-media event or the canvas being hidden. The stopped flag lets only
 * one of these paths act. Fire and end of media restore the old screen and then call
 * BoardScreen.applyScene. The soft key and hiding only clear running and restore the screen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

public final class VideoPlayerCanvas extends Canvas implements PlayerListener {
	
	private Player player;
	/**
	 * Cleared by the first paint, so the player is built once even though paint can run many
	 * times.
	 */
	private byte startPending = 0;
	
	private Displayable previousDisplay;
	
	private byte stopped;
	
	public VideoPlayerCanvas(){

		// Setting startPending to 1 arms the one-time video start in paint.
		startPending = 1;
		
		// Saved here and restored by stopPlayback.
		previousDisplay = Display.getDisplay(GameState.midlet).getCurrent();
		GameState.running = 1;
		
		setFullScreenMode( true );
		
		Display.getDisplay(GameState.midlet).setCurrent(this);
		
		stopped = 0;
	}
	
	/**
	 * Called when a key is pressed.
	 */
	public final void keyPressed(int keyCode) {

		// Only the first stop counts: the check and the mark are one step against the
		// end-of-media event, so the scene is applied once.
		synchronized(this){
			// Keys other than fire and the right soft key return here without marking the canvas
			// stopped.
			if(stopped != 0 || !(KeyMap.isSoftKeyRight(keyCode) || KeyMap.isFire(keyCode))){
				return;
			}
			stopped = 1;
		}

		// Soft Key Right
		if(KeyMap.isSoftKeyRight(keyCode)){
			
			GameState.running = 0;
			
            stopPlayback();
		}
		else {
			
			if(KeyMap.isFire(keyCode)){
				
				stopPlayback();
				
				BoardScreen.applyScene();
			}
		}
		
	}
	
	public final void playerUpdate(Player player, String event, Object eventData) {
		
		if(event == PlayerListener.END_OF_MEDIA){
			
			// A key may have stopped the video first.
			synchronized(this){
				if(stopped != 0){
					return;
				}
				stopped = 1;
			}
			
			stopPlayback();
			
			BoardScreen.applyScene();
		}
		
	}
	
	public final void hideNotify() {
		
		// Handles leaving the screen some other way. When stopPlayback hides this canvas itself,
		// stopped is already 1, so this block is skipped.
		if(stopped == 0){
			
			GameState.running = 0;
			
			stopPlayback();
		}
	}
	
	public final void showNotify() {
	}
	
	/**
	 * Called when the screen needs painting; starts the video on the first call.
	 */
	public final void paint(Graphics g) {

		if(startPending != 1)
			return;
		
		startPending = 0;
		
		g.setClip( 0, 0, getWidth(), getHeight() );
		g.setColor(0x00000000);
		g.fillRect( 0, 0, getWidth(), getHeight() );
		
        // Only when not muted, GameState.music is released with a 50 ms pause before the player
        // is created.
        if(GameState.muted == 0){
            
    		GameState.music.release();
    		
            try{ Thread.sleep(50); }catch(Exception e){}  
        }

		try{
		
			player = Manager.createPlayer( GameState.midlet.host.getClass().getResourceAsStream("/video"+BoardScreen.sceneRequest+".3gp"), "video/3gpp" );
			player.addPlayerListener(this);
			
			// Controls can only be obtained from a realized player, so realize must come before
			// getControl.
			player.realize();

			VideoControl control = (VideoControl)player.getControl( "VideoControl" );
			
			if( control != null ){
				
				control.initDisplayMode( VideoControl.USE_DIRECT_VIDEO, this );

				// Sizing errors are ignored so the video still plays at the control's default
				// size.
				try{
				    // Keeps a 176:144 ratio, multiplying before dividing to keep precision. A 240
				    // x 320 screen gives height 240*144/176 = 196 and top (320-196)/2 = 62.
				    control.setDisplaySize( getWidth(), getWidth() * 144/176 );

				    control.setDisplayLocation( 0, (getHeight() - getWidth() * 144/176)/2 );
				}catch( Exception e ){}

				control.setDisplayFullScreen( false );
				control.setVisible( true );


	 			collectGarbageAndPause();
			}

			applyVolume();

			// A single loop means END_OF_MEDIA arrives once and ends the screen.
			player.setLoopCount(1);
			player.start();
		}
		catch( Exception e ){
			// On any failure the error text is drawn in white over the black fill, and the canvas
			// stays shown.
			g.setColor(0x00FFFFFF);
			g.drawString("Failed to load video!\n" + e.toString(), 0, 0, 0);
		}
		
	}
	
	private void applyVolume(){
		
		if(player == null){
			return;
		}
		
		VolumeControl vc = (VolumeControl)player.getControl( "VolumeControl" );
		if(vc != null){
			
			// Muted sets level 0 and mutes; otherwise the level is fixed at 60 on VolumeControl's
			// 0 to 100 scale.
			if(GameState.muted == 1){
				
				vc.setLevel(0);
				vc.setMute(true);
			}
			else{
				
				vc.setLevel(60);
				vc.setMute(false);
			}
		}
		
	}

	private void stopPlayback(){

		// Set first so that a hideNotify caused by the setCurrent below finds playback already
		// stopped.
		stopped = 1;
		
		// Stop, deallocate and close each have their own try, so one failure does not stop the
		// next step from releasing the player.
		try{
          
		    if(player != null)           
    		    player.stop();        
		}
		catch( Exception e ){
		}
		
		try{
			
		    if(player != null)
    		    player.deallocate();            
		}
		catch( Exception e ){
		}
		
		try{
			
		    if(player != null)
    		    player.close();            
		}
		catch( Exception e ){
		}
		
		// Setting player to null makes later applyVolume and stopPlayback calls skip the player
		// steps.
		player = null;

		collectGarbageAndPause();
		
		Display.getDisplay(GameState.midlet).setCurrent(previousDisplay);

	}


	/**
	 * Requests garbage collection, then waits 50 ms. It runs after the video display is attached
	 * and after the player is released.
	 */
	private static void collectGarbageAndPause(){

		System.gc();
		
		try { Thread.sleep(50); } catch(Exception e){}
			
	}

}

/*
 * Maps device key codes to game directions, fire and soft keys, and keeps held keys in the shared
 * pressedKeys bitmask. The is* predicates match either the stored code or a fixed keypad digit.
 * pressKey and releaseKey set and clear bits in matching order: bits 0 to 4 are up, down, left,
 * right and fire, 5 to 14 are digits 0 to 9, 15 is star, 16 is pound, and 17 and 18 are the soft
 * keys.
 */
import javax.microedition.lcdui.Canvas;

public final class KeyMap {

	private static int keyUp;    // 1
	private static int keyDown;  // 2
	private static int keyLeft;  // 4
	private static int keyRight; // 8
	private static int keyFire;  // 16

	private static int softKeyLeft;
	private static int softKeyRight;
	
	/**
	 * Both pressKey and releaseKey depend on this bit layout, so they must change together.
	 */
	public static int pressedKeys;
	
	static{
		
		keyUp = 0;
		keyDown = 0;
		keyLeft = 0;
		keyRight = 0;
		keyFire = 0;
		
		softKeyLeft = 1000;
		softKeyRight = 2000;
		
		pressedKeys = 0;
	}
	
	/**
	 * The canvas is only checked for null, and the codes set are the same whatever canvas is
	 * passed. Until this runs, the direction keys match only their keypad digits.
	 */
	public static void initKeyCodes(Canvas canvas){
		
		if (canvas == null){
			throw new IllegalArgumentException("n");
		}

		keyUp =  -1;
		keyDown =  -2;
		keyLeft = -3;
		keyRight = -4;
		keyFire = -5;

		softKeyLeft = -6;
		softKeyRight = -7;
		
	}

	public final static boolean isUp(int keyCode) {

		// Zero is rejected first because keyUp is still 0 before initKeyCodes runs, so code 0
		// would otherwise count as up.
		if (keyCode == 0)
		{
			return false;
		}

		if (keyCode == keyUp || keyCode == Canvas.KEY_NUM2) {
			return true;
		}

		return false;

	}

	public final static boolean isDown(int keyCode) {

		if (keyCode == 0)
		{
			return false;
		}

		if (keyCode == keyDown || keyCode == Canvas.KEY_NUM8) {
			return true;
		}

		return false;
	}

	public final static boolean isLeft(int keyCode) {

		if (keyCode == 0)
		{
			return false;
		}

		if (keyCode == keyLeft || keyCode == Canvas.KEY_NUM4) {
			return true;
		}

		return false;
	}

	public final static boolean isRight(int keyCode) {

		if (keyCode == 0)
		{
			return false;
		}

		if (keyCode == keyRight || keyCode == Canvas.KEY_NUM6) {
			return true;
		}

		return false;
	}

	public final static boolean isFire(int keyCode) {

		if (keyCode == 0)
		{
			return false;
		}

		if (keyCode == keyFire || keyCode == Canvas.KEY_NUM5) {
			return true;
		}

		return false;
	}

	public final static boolean isSoftKeyLeft(int keyCode){
		
		if(keyCode == 0)
		{
			return false; 
		}
		
		if(keyCode == KeyMap.softKeyLeft)
		{
			return true;
		}
		
		return false;
		
	}
	
	public final static boolean isSoftKeyRight(int keyCode){
		
		if(keyCode == 0)
		{
			return false; 
		}
		
		if(keyCode == KeyMap.softKeyRight)
		{
			return true;
		}
		
		return false;
		
	}
	
	public final static int getSoftKeyLeft(){
		return softKeyLeft;
	}

	public final static int getSoftKeyRight(){
		return softKeyRight;
	}

	/**
	 * Sets the bits of the pressed key in the pressed-key mask.
	 * 
	 * @param key the key code
	 * @return the updated mask
	 */
	public static int pressKey(int key){
		
		if(key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9){

			// 1 << 5 is for the numbers
			pressedKeys |= 1 << ((key - Canvas.KEY_NUM0) + 5);
		}
		else if(key == Canvas.KEY_STAR){// *
			
			pressedKeys |= 1 << 15;
		}
		else if(key == Canvas.KEY_POUND){// #
			
			pressedKeys |= 1 << 16;
		}

		else if(key == KeyMap.softKeyLeft){
			
			pressedKeys |= 1 << 17;
		}
		else if(key == KeyMap.softKeyRight){
			
			pressedKeys |= 1 << 18;
		}

		// This chain runs separately from the one above, so a digit can set two bits: pressing 2
		// sets bit 7 and bit 0, giving 129 from an empty mask.
		if(isFire(key)){

			pressedKeys |= 1 << 4;
		}
		else if(isLeft(key)){

			pressedKeys |= 1 << 2;

		}
		else if(isRight(key)){

			pressedKeys |= 1 << 3;

		}
		else if(isUp(key)){

			pressedKeys |= 1 << 0;

		}
		else if(isDown(key)){

			pressedKeys |= 1 << 1;

		}

		return pressedKeys;
	}
	
	/**
	 * Clears the bits of the released key in the pressed-key mask.
	 * 
	 * @param key the key code
	 * @return the updated mask
	 */
	public static int releaseKey(int key){
		
		if(key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9){

			pressedKeys &= ~(1 << ((key - Canvas.KEY_NUM0) + 5));
		}
		else if(key == Canvas.KEY_STAR){// *

			pressedKeys &= ~(1 << 15);
		}
		else if(key == Canvas.KEY_POUND){// #

			pressedKeys &= ~(1 << 16);
		}

		else if(key == KeyMap.softKeyLeft){

			pressedKeys &= ~(1 << 17);
		}
		else if(key == KeyMap.softKeyRight){

			pressedKeys &= ~(1 << 18);
		}


		// As in pressKey, releasing digit 5 clears both bit 10 and the fire bit 4.
		if(isFire(key)){

			pressedKeys &= ~(1 << 4);
		}
		else if(isLeft(key)){

			pressedKeys &= ~(1 << 2);

		}
		else if(isRight(key)){

			pressedKeys &= ~(1 << 3);

		}
		else if(isUp(key)){

			pressedKeys &= ~(1 << 0);

		}
		else if(isDown(key)){

			pressedKeys &= ~(1 << 1);

		}

		return pressedKeys;
	}
	
}

package os.tools.console;

import android.content.Context;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;

import os.devwom.smbrowserlibrary.utils.Misc;
import os.tools.main.LauncherActivityMainFragment.TypeFragment;
import os.tools.main.SManagerApp;
import os.tools.scriptmanager.launcherActivity;

/**
 * Responde a los gestos sobre el EmulatorView, tanto con un solo dedo como con varios.
 */
public class EmulatorViewGestureDetector implements OnGestureListener {

      private GestureDetector gestureDetector;

      private EmulatorView emulatorView; 
      private boolean wasScrooling =false;
       
      /**Para los gestos basado en 1 dedo*/
      private boolean  extraGestures =true;
      private static final int SLOW_DPI=300;//La velocidad en Dpi para considerarla despacio cuando es con 1 dedo.
      private static final int FLY_DIF=60; //si la diferencia horizontal es menor de 60 se busca hacer un scroll
      private MyScrollerAnimation Scroller;

      VelocityTracker mVelocityTracker = null;
      boolean slowScrollProduced=false;
      /**Aqui hay que guardar el valor anterior*/
      private int prevAbsVelocityXDPI=0;

      public EmulatorViewGestureDetector(EmulatorView view) {
         emulatorView=view;
         Scroller=new MyScrollerAnimation(this);
         Scroller.setDuration(1500);
         Scroller.setInterpolator(new DecelerateInterpolator());
         gestureDetector = new GestureDetector(emulatorView.getContext(), this);
      }
      
      
      /**
       * 
       * @return verdadero si realmente está haciendo un scroll
       */
      private boolean stopScroll(){
    	  boolean res=false;
    	  if(Scroller.hasStarted()){
    		  if(!Scroller.hasEnded()){
    			  emulatorView.clearAnimation();
    			  res=true;
    		  }
    	  }
    	  return res;
      }
      
      @Override
      public boolean onSingleTapUp(MotionEvent e) {

    	  // Extra-keys and keyboard handling run only when the view did not consume the tap
    	  // itself.
    	  if (  emulatorView.onSingleTapUp(e) ==false){
    		  //Se tiene que cumplir que sea la zona indicada y el boton pulsado debe estar habilitado
    		  if(consoleExtraButtons.getShowKeys(emulatorView.getContext()) && e != null  && e.getX() > emulatorView.getWidth() /2 && e.getY() < emulatorView.getHeight() /2 ){
    			  emulatorView.switchShowExtraKeys();
    			  emulatorView.showGestureGuides( 3000);
    		  }
    		  else if(!wasScrooling){
    			  /**No se produjo el evento por ningun lado, queda la opción de abrir el teclado*/
    			  InputMethodManager imm = (InputMethodManager) emulatorView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    			  //Solo si el proceso sigue activo se alterna el teclado
    			  if(emulatorView.mTermOut.isRunning()){
    				  imm.toggleSoftInput(0, 0);
    			  }else{
    				  imm.hideSoftInputFromWindow(emulatorView.getWindowToken(), 0);//Forzar que se cierre el teclado
    			  }
    			  
    		  }
    	  } 
    	  return true;
      }
      
      @Override
      public void onLongPress(MotionEvent e) {
    	   /**Se debe mostrar el menu contextual*/
    	  emulatorView.showContextMenuNor();
      }
  
      private float mScrollRemainder;
      
      
      
      public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
    	 // Scrolling is ignored until onTouchEvent has seen a slow, falling horizontal speed for
    	 // this press.
    	 if(!slowScrollProduced){ 
    		return false;
    	 }else{
		    if(extraGestures){
		    	mScrollRemainder=emulatorView.scrollFull(e1,e2,distanceX,distanceY,mScrollRemainder,this);
		    }else{
		    	mScrollRemainder=realScroll(mScrollRemainder+distanceY);
		    }
		   return true; 
    	 }
      } 
      
      protected float realScroll(float distanceY){
                  // Treat this scroll event as multiple 1-row scrolls.
                  int topRow = emulatorView.getTopRow();
                  int lines = emulatorView.getRows();
                  
                  int charHeight = emulatorView.getCharacterHeight();
                  // Truncates toward zero; the fractional rows are returned and added to the next
                  // call.
                  int targetScrollRows = (int) (distanceY / charHeight);


                  // Scroll, but don't allow the top row to fall outside
                  // of the history, or the bottom row to go below the
                  // home row.
                  int newTopRow = Math.min(0, Math.max(
                          -emulatorView.getActiveTranscriptRows(),
                          topRow + targetScrollRows));
                  emulatorView.setTopRow(newTopRow);
    	          emulatorView.invalidate();
    	          emulatorView.mostrarScrollBars();
    	          
                  // Reset remainder for next event
                  return distanceY - (charHeight * targetScrollRows); 
      }
      
      
      
      public void onShowPress(MotionEvent e) {
         
      }
      
	public void onSingleTapConfirmed(MotionEvent e) {
		//No responder a esto
	}
      
      public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
         boolean result=false;
         if(Math.abs(velocityX)>SLOW_DPI){
           // At least 1 so the ratio below never divides by zero.
           float xDif=Math.max(1,Misc.getPixelToDip(SManagerApp.getContext(), (int)  (Math.abs(e2.getX()-e1.getX())))); 
           float yDif=Misc.getPixelToDip(SManagerApp.getContext(), (int) Math.abs(e2.getY()-e1.getY()));
            
           // Under 60 dip of horizontal travel, or a vertical/horizontal ratio above 0.45 (e.g.
           // 50/100 = 0.5), is not treated as a swipe between screens.
           if(xDif < FLY_DIF || yDif/xDif >0.45 ){//si difieren las X
        	   /**Primero asegurarse que no puede ser desplazar en vertical*/
        	   result=false;
           }else{
               launcherActivity.switchTo(emulatorView.getContext(), velocityX>0 ? TypeFragment.FAVORITES : TypeFragment.SCRIPT_MANAGER,true);
        	   result=true;
           }
         }else{
            // A slow horizontal fling starts a decelerating vertical scroll of twice the fling
            // speed, starting with no carried remainder.
            mScrollRemainder=0;
            Scroller.setToScroll(-2*velocityY);
        	emulatorView.startAnimation(Scroller);
        	result=true;
         }
         return result;
      }


	@Override
	public boolean onDown(MotionEvent e) {
		/**No importa si se está parado o no se debe reasignar todo pues es el inicio de uno nuevo*/
		mScrollRemainder=0f;
		// Touching during a running scroll animation stops it, and that tap then does not toggle
		// the keyboard.
		wasScrooling=stopScroll();
		return true;
	}

	
	public boolean onTouchEvent(MotionEvent event){
		 boolean result=gestureDetector.onTouchEvent(event);
		 boolean newSreen=false;
		 
		 /**
		  * Controlar la velocidad horizontal en DPI; si es lenta y decreciente se pasa al modo de 1 pulsacion
		  */
		  if(mVelocityTracker==null){ //Caso de pulsación nueva
			  mVelocityTracker = VelocityTracker.obtain();
		      slowScrollProduced=false;
		      prevAbsVelocityXDPI=0;
		      newSreen=true;
		  }
		  mVelocityTracker.addMovement(event);

		  
		  /**Calculo de la velocidad*/
          final VelocityTracker velocityTracker = mVelocityTracker;
          velocityTracker.computeCurrentVelocity(1000, ViewConfiguration.getMaximumFlingVelocity());
          
          velocityTracker.getYVelocity();
          final float initialVelocityX = velocityTracker.getXVelocity();
          
          int absVelocityXDPI=Misc.getPixelToDip(SManagerApp.getContext(), (int) Math.abs(initialVelocityX));
          
          // Generar cancelacion si no hubiese un scrolling y se cumple la condicion
          if(newSreen==false && !this.slowScrollProduced && absVelocityXDPI<SLOW_DPI && absVelocityXDPI>SLOW_DPI/10 && prevAbsVelocityXDPI>absVelocityXDPI  ){
        	  /**Enviar un evento de cancelación para que se use el modo de un solo dedo */
			  final MotionEvent cancelevent =MotionEvent.obtain (event);
	          cancelevent.setAction (MotionEvent.ACTION_CANCEL);
	          gestureDetector.onTouchEvent(cancelevent);
	          this.slowScrollProduced=true;
          }
          
          //Actualizar prevAbsVelocityXDPI
          prevAbsVelocityXDPI=absVelocityXDPI;
		  
          // Only ACTION_UP releases the tracker; any other action keeps the press state alive for
          // the next event.
          if (event.getAction() == MotionEvent.ACTION_UP) {
        	  mVelocityTracker.recycle();
        	  mVelocityTracker=null;
          }
          return result;
    }
	
	/**Activa / desactiva la opción de gestos avanzados*/
	public void setExtraGestures(boolean state){
		this.extraGestures=state;
	}
	
	
}

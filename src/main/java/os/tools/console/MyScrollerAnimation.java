/*
 * Turns animation progress into scroll steps. On each frame it multiplies the change in
 * interpolated time since the last frame by a target distance and passes that to the gesture
 * detector's realScroll. setToScroll must be called before each start, because it sets the
 * distance and resets the progress baseline.
 */
package os.tools.console;

import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
* me permite controlar animaciones basadas en cambios y tiempo
*/
class MyScrollerAnimation extends  Animation {
  private  EmulatorViewGestureDetector parent;
   
      private float prevInter;
      private float value;
      
      public MyScrollerAnimation( EmulatorViewGestureDetector gestor) {
         parent = gestor;
      } 
      @Override
      protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Example: with value 1000, interpolated time moving from 0.40 to 0.55 yields a 150-pixel
        // step for this frame.
        float deltaInter=(interpolatedTime-prevInter)*value;
        prevInter=interpolatedTime;
        parent.realScroll(deltaInter);
      }
      
      public void setToScroll(float value){
         /** Reiniciar el inicio*/
            prevInter=0;   
           this.value=value;
      }
      
     
      
      
}

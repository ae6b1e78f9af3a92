package os.tools.console;

import android.os.Handler;
import android.os.Message;

/**
  * Notifica en el hilo del manejador la llegada de datos y el fin del proceso.
  */
public abstract class ScriptStatusHandler extends Handler {

    /**
     * Identificadores locales de los mensajes.
     */ 
    private final static int PROCESS_DATA=1;
    private final static int PROCESS_EXITED=2;
	
	/**
	 * Cuando llegan datos
	 */
	public void notifyData(){
		this.sendMessage(this.obtainMessage(PROCESS_DATA));
	} 
	
	/**
     * Notificar el fin del proceso
	 * @param cause
	 */
	public void notifyEnd(int cause){
		this.sendMessage(this.obtainMessage(PROCESS_EXITED,cause));
	}
	
	/**
	 * Procesa los mensajes según su identificador.
	 */
	@Override
	public void handleMessage (Message msg){
		if(msg.what==PROCESS_DATA){
			this.onData();
		}else if(msg.what==PROCESS_EXITED){
		    // The cause is boxed as an Integer by notifyEnd, so this cast matches what that method
		    // sends.
		    this.onProcessExit((Integer)msg.obj);	
		}
	}
		
	//implementar
	abstract void onData();

	abstract void onProcessExit(int causa);

}

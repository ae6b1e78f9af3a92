/*
 * Describes a shell session as a script. The constructor fixes the working directory and reads the
 * shell command from preferences; an empty or null argument falls back to
 * Preferences.getBaseDir(). getFullCmd builds the command line in one of two ways. When the
 * su-exec preference is on, it wraps that command with "-c" in the shell returned by
 * androidSH.getShell(true); otherwise it splits the command into arguments. A split failure is
 * kept and exposed through getFullCmdException, which may be called only after getFullCmd.
 */
package os.tools.console;

import os.tools.filterscript.configScript;
import os.tools.manager.Preferences;
import os.tools.manager.androidSH;
import os.tools.utils.cmdsplitter.CmdSplitter;
import os.tools.utils.cmdsplitter.CmdSplitter.ParseException;

/**
  * Script que abre un shell; sobrescribe getFullCmd.
  */
public class ScriptShell extends configScript{

    private static final String PREFIJO = "/system/bin/sh";
    private final String pwd;
    private final String shell;
    private Exception fullCmdException=null;
    private boolean askedFullCmd=false;
    
    /**
        @param pwd directorio de trabajo; si es nulo o vacío se usa el directorio base
    */
    public ScriptShell(String pwd) {
        super(PREFIJO);
        if(pwd==null || pwd.length() <= 0) {
   	        // Se usa el por defecto (si lo hubiese)
   	        this.pwd = Preferences.getBaseDir();
        }
        else {
            this.pwd = pwd;
        }
        this.setAlias("shell");
        shell=Preferences.getShellCommand();
    }
    
    @Override
    public String [] getFullCmd(){
        String[] cmd=null;
        askedFullCmd=true;
            if(Preferences.getShSuExec()){
                int argI=0;
                String[] sh=androidSH.getShell(true);
                // Two extra slots hold "-c" and the shell command; for example, a two-element
                // shell array yields a four-element command.
                cmd =new String[sh.length+2];
                for(int i=0;i<sh.length;i++){
                     cmd[argI++]=sh[i];
                }
                cmd[argI++]="-c";
                cmd[argI++]=shell;
            }else{
                //Buscar argumentos
                 
                try {
                    cmd=CmdSplitter.split(shell);
                } catch (ParseException e) {
                    this.fullCmdException=e;
                    // On a parse failure the command falls back to the bare shell name, and the
                    // error is recorded rather than thrown.
                    cmd=new String[]{androidSH.getShellName()};
                }
            }
        return cmd;
    }
    
    @Override
    public Exception getFullCmdException(){
        if(!askedFullCmd){
           // Enforces call order, since fullCmdException carries meaning only once getFullCmd has
           // run.
           throw new RuntimeException("Cmd not asked");
        }
        return fullCmdException;
    }
    
    @Override
    public String getBaseName() {
        return "shell";
    }
    
    
    @Override
    public boolean getFlag(int id) {
        // Flag id 16 is always reported as set; every other id is answered by the base class.
        return id == 16 || super.getFlag(id);
    }
    
    /**
     * Overwrite in case that we have a working dir
     */
    @Override
    public String getRunDir(){
       return pwd;
    }
}

package incredible.inclib.processvideo;

public interface ICommandListener {
    
    void onSuccess();
    
    /**
     * percent runs from 0 to 100; time is the elapsed media time in milliseconds.
     */
    void onProgress(int percent, float time);
    
    void onFailure();
    
}

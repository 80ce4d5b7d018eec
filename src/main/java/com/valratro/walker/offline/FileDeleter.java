package com.valratro.walker.offline;

// SKELETON: to be written (issue 3)
public class FileDeleter {
    public interface DeleteCallback {
        void onDeleted(boolean result);
    }

    public FileDeleter(DeleteCallback callback) {}

    public void execute(String path) {}
}

/*
 * Holds one file's name and path as a mutable pair; both stay null until their setters run.
 */
package com.fenmetia.so;

public class UploadFiles {
    String file_name,file_path;


    public UploadFiles(){

    }
    public void setFilePath(String file_path) {
        this.file_path=file_path;
    }
    public void setFileName(String file_name) {

        this.file_name=file_name;
    }
    public String getFilePath(){

        return this.file_path;
    }
    public String getFileName(){

        return this.file_name;
    }
}

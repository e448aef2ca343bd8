package com.fenmetia.so;

/**
 * Plain holder pairing a file name with its path; both start as null.
 */
public class UploadFiles {
    String file_name,file_path;


    public UploadFiles(){

    }
    public void setFilePath(String item_name) {
        this.file_path=item_name;
    }
    public void setFileName(String marks) {

        this.file_name=marks;
    }
    public String getFilePath(){

        return this.file_path;
    }
    public String getFileName(){

        return this.file_name;
    }
}

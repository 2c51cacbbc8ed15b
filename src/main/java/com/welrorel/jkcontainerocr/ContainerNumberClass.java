/*
 * Plain record of one recognised container number, holding the values DBManager.add writes as
 * table columns.
 */
package com.welrorel.jkcontainerocr;

public class ContainerNumberClass {

    public int _id;
    public String ContainerNumber;
    public String AddTime;
    public String SmallpicFileName;
    public String ConType;

    //writes the constructor of the entity class
    public ContainerNumberClass(){
    }

    /**
     * The parameter order (number, type, time, file name) differs from the field order, and _id is
     * left at 0.
     */
    public ContainerNumberClass(String ContainerNumber,String ConType,String AddTime,String SmallpicFileName){
        this.ContainerNumber = ContainerNumber;
        this.AddTime = AddTime;
        this.SmallpicFileName = SmallpicFileName;
        this.ConType = ConType;
    }
}

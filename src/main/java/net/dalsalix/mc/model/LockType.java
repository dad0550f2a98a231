package net.dalsalix.mc.model;

import java.io.Serializable;

/** A lock model: its id, manufacturer and model name. */
public class LockType implements Serializable {

    private String id;
    private Integer manufacturerId;
    private String modelName;

    public String getId() {
        return id;
    }

    public Integer getManufacturerId() {
        return manufacturerId;
    }

    public String getModelName() {
        return modelName;
    }
}

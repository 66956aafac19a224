package com.peldato.app.model;

/**
 * The marker shape of a floor-plan element, bound by Jackson from "elements[].shape" (an object)
 * and handed on unchanged to the floor-plan page: a kind such as "CIRCLE" or "RECTANGLE" and its
 * size in floor-plan reference units.
 */
public class FloorplanElementShape {
    private String kind;
    private int width;
    private int height;

    /**
     * Jackson fills the object through this constructor and the setters. A missing width or height
     * stays 0, and kind is not checked against any list.
     */
    public FloorplanElementShape() {
    }

    public String getKind() {
        return kind;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    @Override
    public String toString() {
        return "FloorplanElementShape{" +
                "kind='" + kind + '\'' +
                ", width=" + width +
                ", height=" + height +
                '}';
    }
}

package com.teldetro.pos.domain.inventory;

/**
 * One tile of a product grid: the product id, its label and its picture (Base64 or a file path in
 * pic, else the drawable in image).
 */
public class itemModel {
    private int id;
    private String name;
    private String pic;
    private int image;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPic() {
        return pic;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

    public int getImage() {
        return image;
    }

    public void setImage(int image) {
        this.image = image;
    }
}

// Stand-in for the image library's builder (an obfuscated name that no served package holds).
package com.bumptech.glide;

public class f_2 {
    /** The decode format of the images. */
    public com.bumptech.glide.load.a_2 g;
}

package com.valtetor.soodexgame.utils;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

// makes Glide's processor write GlideApp, the image loader of the house ads
@GlideModule
public final class SoodexGlideModule extends AppGlideModule {
}

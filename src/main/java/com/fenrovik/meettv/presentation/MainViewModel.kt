package com.fenrovik.meettv.presentation

/**
 * Remote image and video defaults; loading either one requires network access.
 */
const val DEFAULT_IMAGE_URL = "https://images.pexels.com/photos/5526875/pexels-photo-5526875.jpeg?_gl=1*c46slm*_ga*MTk3NDEyMDI1OS4xNzgzNjk2NTMy*_ga_8JE65Q40S6*czE3ODM2OTY1MzEkbzEkZzEkdDE3ODM2OTY1ODEkajEwJGwwJGgw"

const val DEFAULT_VIDEO_URL = "https://www.pexels.com/id-id/download/video/8359173/"

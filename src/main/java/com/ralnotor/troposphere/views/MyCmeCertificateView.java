/*
 * A layout that shows either an HTML view or a column of certificate images, switching visibility
 * between the two; the HTML view also shows and hides a loading indicator.
 */
package com.ralnotor.troposphere.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralnotor.troposphere.mycmecertificate.R;

import java.util.ArrayList;

public class MyCmeCertificateView extends LinearLayout {
    private HtmlView html;
    private LinearLayout certificate;

    public MyCmeCertificateView(Context context) {
        super(context);

        LayoutInflater.from(context).inflate(R.layout.certificate, this, true);

        this.html = this.findViewById(R.id.html);
        this.certificate = this.findViewById(R.id.certificate);
    }

    /**
     * Appends one full-width image per bitmap, keeping aspect ratio; earlier images stay, so
     * calling it twice adds a second set, then hides the HTML view.
     */
    public void renderCertificate(ArrayList<Bitmap> images) {
        Context context = this.getContext();

        for (Bitmap image : images) {
            ImageView img = new ImageView(context);
            img.setImageBitmap(image);
            img.setAdjustViewBounds(true);

            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            this.certificate.addView(img, params);
        }

        this.html.setVisibility(GONE);
        this.certificate.setVisibility(VISIBLE);
    }

    /**
     * Shows the HTML view and hides the certificate images without removing them.
     */
    public void showHtmlView() {
        this.html.setVisibility(VISIBLE);

        if (this.certificate != null) {
            this.certificate.setVisibility(GONE);
        }
    }

    public void showIndicator() {
        this.html.showIndicator();
    }

    public void hideIndicator() {
        this.html.hideIndicator();
    }

    public HtmlView getHtml() {
        return this.html;
    }
}

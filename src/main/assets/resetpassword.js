sendStyle();

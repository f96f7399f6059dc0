public interface KeyHandler {
  /**
   * TextInputItem returns true when it consumed the key and false when the caller should
   * handle it.
   */
  public boolean onKey(int keyCode, int gameAction);
  public boolean onKeyRepeat(int keyCode, int gameAction);
  public String getLeftLabel();
  public String getRightLabel();
}

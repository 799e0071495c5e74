class Sprite2 {}
